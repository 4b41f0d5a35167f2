/*
 * Holds the runtime permissions the app asks for as one array. It also builds a two-element JSON
 * array whose first element is the text false, e.g. buildParams("x") gives ["false","x"].
 */
package app.device;

import android.Manifest;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

// 应用声明的运行时权限, 以及 ["false", s] 的回传参数
public class Permissions {
    public static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static String buildParams(String s) {
        return JSON.toJSONString(Arrays.asList("false", s));
    }
}
