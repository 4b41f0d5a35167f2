package app.model;

/** 当前登录用户 (getCurrentUser 以 JSON 返回) */
public class UserInfo {
    /**
     * Serialized to JSON, so the field name is the JSON key.
     */
    public String userId;
}
