/*
 * Holds the inputs of one update check. apiUrl is passed through serverUrl once, when the object
 * is built.
 */
package app.service;

import android.content.Context;

/** 一次检查更新的参数：上下文、是否手动检查、更新接口地址 */
public class SessionData {

    public Context context;
    public boolean manual;
    public String apiUrl = FileUploader.serverUrl("http://203.0.113.10:7012/app/update.json");

    public SessionData(Context context, boolean manual) {
        this.context = context;
        this.manual = manual;
    }
}
