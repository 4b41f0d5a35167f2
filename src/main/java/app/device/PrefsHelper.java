/*
 * Wraps one named SharedPreferences file for typed reads and writes of Integer, Boolean, String,
 * Float and Long values. Both methods reopen the file through the stored context on every call and
 * choose the typed accessor from the runtime class of the value passed in.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefsHelper {
    public String prefsName;
    public Context context;

    public PrefsHelper(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * The default both supplies the fallback and picks the accessor. For example, get("count", 0)
     * autoboxes 0 to Integer, so getInt is used. A null default throws from getClass, and a
     * default of any other type, such as Double, returns null without reading.
     */
    public Object get(String name, Object default_v) {

        /* @param1 preference name
         * @param2 preference access mode
         */
        SharedPreferences pref = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        String simpleName = default_v.getClass().getSimpleName();
        if ("Integer".equals(simpleName)) {
            return pref.getInt(name, (Integer) default_v);
        } else if ("Boolean".equals(simpleName)) {
            return pref.getBoolean(name, (Boolean) default_v);
        } else if ("String".equals(simpleName)) {
            return pref.getString(name, (String) default_v);
        } else if ("Float".equals(simpleName)) {
            return pref.getFloat(name, (Float) default_v);
        } else if ("Long".equals(simpleName)) {
            return pref.getLong(name, (Long) default_v);
        }
        return null;
    }

    /**
     * commit writes synchronously, so the result reports whether the value reached storage.
     * Unsupported value types are logged and return false, and nothing is written.
     */
    public boolean put(String name, Object value) {
        SharedPreferences pref = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);

        //得到要保存的值得数据类型
        String simpleName = value.getClass().getSimpleName();
        //得到写入值得编辑器
        SharedPreferences.Editor editor = pref.edit();

        if ("Integer".equals(simpleName)) {
            editor.putInt(name, (Integer) value);
        } else if ("Boolean".equals(simpleName)) {
            editor.putBoolean(name, (Boolean) value);
        } else if ("String".equals(simpleName)) {
            editor.putString(name, (String) value);
        } else if ("Float".equals(simpleName)) {
            editor.putFloat(name, (Float) value);
        } else if ("Long".equals(simpleName)) {
            editor.putLong(name, (Long) value);
        } else {
            Log.e("SharedPreferences:save", "" + name + ":" + value + "]");
            return false;
        }
        return editor.commit();
    }
}
