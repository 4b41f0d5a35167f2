package app.jsbridge;

/**
 * Static shared values; id starts at -1 and the strings start empty.
 */
public class WebConfig {
    public static String title="";
    public static String text="";
    public static String url="";
    public static String id="-1";
    public static String imagePath="";
    public static String extra="";
}
