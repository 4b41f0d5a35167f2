package app.jsbridge;

/**
 * Static shared values; photoPosition starts at -1 and the strings start empty.
 */
public class WebConfig {
    public static String title="";
    public static String scanCallback="";
    public static String locationCallback="";
    public static String photoPosition="-1";
    public static String pendingImageUrl="";
    public static String photoCallback="";
}
