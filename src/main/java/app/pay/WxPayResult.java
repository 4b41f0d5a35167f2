package app.pay;

import java.io.Serializable;

/** 微信支付结果, 随 Intent 交给 MainActivity */
public class WxPayResult implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;
}
