// Stand-in for the ads SDK's "more apps" ad settings: only the fields the app sets.
package ads;

/**
 * Look of the "more apps" placeholder.
 */
public class AdConfig {

    public static class Builder {
        public int themeColor;
        public String titleFont;
        public int backgroundColor;
        public String textFont;
    }
}
