package app.jsbridge;

/**
 * Static shared values; noSelectionId starts at -1 and the strings start empty.
 */
public class WebConfig {
    public static String title="";
    public static String secondaryText="";
    public static String locationCallback="";
    public static String noSelectionId="-1";
    public static String cachedValue="";
    public static String tertiaryText="";
}
