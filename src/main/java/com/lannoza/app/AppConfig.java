/*
 * Gathers the app's web addresses as constants, each built by adding a path or query to HOME, so
 * changing HOME moves every derived address with it; the class cannot be instantiated.
 */
package com.lannoza.app;

public final class AppConfig {
    public static final String HOME = "https://site.example/";
    public static final String LOGIN = HOME + "reception/";
    public static final String REGISTER = HOME + "register/";
    public static final String ACCOUNT = HOME + "account/";
    public static final String WATCHLIST = HOME + "easy-bookmark-listing/";
    public static final String UPDATES = HOME + "wp-json/ghc-android/v1/release";
    /**
     * UPDATES is the JSON release endpoint that UpdateClient.fetch starts from.
     */
    public static final String APP_DOWNLOAD = HOME + "?ghc_android_app=1";
    public static final String FV_SAMPLE = HOME + "the-randysom-for-eva-1985-watch-uncut/";
    public static final String IFRAME_SAMPLE = HOME + "the-eighteen-carat-virgin-1972-online-movie/";

    private AppConfig() {
    }
}
