/*
 * Robolectric tests that drive MainActivity through its views and by calling the WebViewClient and
 * WebChromeClient it installed, the way the engine would. Shadows record loaded URLs, reloads,
 * history and cache clears, started activities, toasts and dialogs. The main looper is idled by
 * hand so dialog actions and delayed retries run when a test chooses. The static helpers take any
 * activity, so a second instance can be checked the same way.
 */
package com.lannoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** What the app does, run from MainActivity with the WebView's callbacks called as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup runs create, start and resume, so every test begins with HOME already requested.
     */
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    static WebView web(Activity activity) {
        // createWebView adds the WebView as the first child of web_container; it is fetched fresh
        // every time because a renderer crash replaces it.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
    }

    static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static void idle() {
        // Runs tasks that are already due without moving the clock; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Menu items are found by id, which for resource-titled items is the string resource id.
     */
    static void more(Activity activity, int item) {
        activity.findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static void assertToast(Activity activity, int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    static void press(int button) {
        // Idles afterwards so work queued by the button runs before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private WebView web() {
        return web(activity);
    }

    private String loaded() {
        return loaded(activity);
    }

    /**
     * Indices follow the button array in onCreate: 0 Home, 1 Search, 2 Watchlist, 3 Account, 4
     * refresh, 5 more.
     */
    private void tap(int navigationIndex) {
        ((ViewGroup) activity.findViewById(R.id.navigation)).getChildAt(navigationIndex).performClick();
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    private void search(String query) {
        tap(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(query);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private void failWith503(String url, Map<String, String> headers) {
        // The page must be started first, or pageState would not accept the error as belonging to
        // the current navigation.
        client().onPageStarted(web(), url, null);
        client().onReceivedHttpError(web(), request(url),
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", headers, null));
    }

    private void load(String url) {
        client().onPageStarted(web(), url, null);
        // A start followed by a finish for the same address stands for a successful load.
        client().onPageFinished(web(), url);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WebResourceRequest request(String url) {
        // Every fake request is a top-level GET with a gesture, so the client treats it as a page
        // navigation.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private String browsed() {
        // Each call takes the next recorded intent, so a later call sees only newer starts, or
        // null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getDataString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherStartsMainActivityOnTheHomePage() throws Exception {
        // Resolves the launcher intent from the manifest to prove MainActivity is the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.lannoza.app");
        Activity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://site.example/", loaded(started));
        assertTrue(web(started).getSettings().getJavaScriptEnabled());
        assertTrue(web(started).getSettings().getDomStorageEnabled());
        System.out.println("WebView opened " + loaded(started));
        View screen = started.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With history the first Back goes back in the WebView; without it the second Back
        // finishes the activity.
        shadowOf(web(started)).setCanGoBack(true);
        started.onBackPressed();
        assertEquals(1, shadowOf(web(started)).getGoBackInvocations());
        shadowOf(web(started)).setCanGoBack(false);
        started.onBackPressed();
        assertTrue(started.isFinishing());
    }

    @Test
    public void navigationBarOpensItsPages() {
        tap(2);
        assertEquals(AppConfig.WATCHLIST, loaded());
        tap(3);
        assertEquals(AppConfig.ACCOUNT, loaded());
        tap(0);
        assertEquals(AppConfig.HOME, loaded());
        // The refresh button reloads the current page instead of loading a new address.
        tap(4);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        search(" blade runner ");
        assertEquals("https://site.example/?s=blade+runner", loaded());
        // A whitespace-only search changes nothing, so the last loaded address stays.
        search("   ");
        assertEquals("https://site.example/?s=blade+runner", loaded());
        more(activity, R.string.login);
        assertEquals(UrlPolicy.loginUrl(), loaded());
    }

    @Test
    public void linksGoWhereUrlPolicySendsThem() {
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://site.example/films/")));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/")));
        assertEquals("https://other.example/", browsed());
        // Register is a site address bound for the browser, so nothing starts until the dialog is
        // confirmed.
        more(activity, R.string.register);
        assertNull(browsed());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppConfig.REGISTER, browsed());
        client().shouldOverrideUrlLoading(web(), request("javascript:alert(1)"));
        assertToast(activity, R.string.blocked_link);
        // Makes startActivity fail when no activity resolves, which drives the no_external_app
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(web(), request("mailto:films@site.example"));
        assertToast(activity, R.string.no_external_app);

        String logout = "https://site.example/reception/?action=logout";
        load(AppConfig.HOME);
        // A plain page finish must not clear history; only the logout page's finish does.
        assertFalse(shadowOf(web()).wasClearHistoryCalled());
        assertFalse(client().shouldOverrideUrlLoading(web(), request(logout)));
        load(logout);
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }

    @Test
    public void busyHomePageIsRetriedOnceItsTimerFiresUnlessTheUserMovedOn() {
        // A Retry-After of 3 gives a countdown of 3 seconds.
        failWith503(AppConfig.HOME, Map.of("retry-after", "3"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_panel).getVisibility());
        assertEquals(activity.getString(R.string.retrying_message, 3), text(R.id.error_message));
        web().loadUrl("about:blank"); // only the retry timer can load HOME again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(AppConfig.HOME, loaded());

        // No Retry-After this time; tapping Watchlist starts a new navigation, so after ten
        // seconds the pending retry has been dropped.
        failWith503(AppConfig.HOME, Map.of());
        tap(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(AppConfig.WATCHLIST, loaded());

        // This time no retry is scheduled, so the panel shows the status code and the server's
        // reason phrase.
        failWith503(AppConfig.WATCHLIST, Map.of());
        assertEquals(activity.getString(R.string.http_error), text(R.id.error_title));
        assertEquals(activity.getString(R.string.http_error_status, 503), text(R.id.error_message));
        assertEquals("Service Unavailable", text(R.id.server_response));
    }

    @Test
    public void failedPagesShowTheirPanelAndCanBeRetried() {
        client().onPageStarted(web(), AppConfig.HOME, null);
        client().onReceivedError(web(), request(AppConfig.HOME), null);
        // A finish after the error leaves the error panel and its title in place.
        client().onPageFinished(web(), AppConfig.HOME);
        assertEquals(activity.getString(R.string.connection_title), text(R.id.error_title));
        activity.findViewById(R.id.error_browser).performClick();
        assertEquals(AppConfig.HOME, browsed());
        // The restart runs onRestart; the failed page is not loading, so it is reloaded once with
        // a toast.
        controller.pause().stop().restart().start().resume();
        assertToast(activity, R.string.return_refresh);
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        boolean[] cancelled = {false};
        client().onPageStarted(web(), AppConfig.WATCHLIST, null);
        // The handler only records that cancel was called.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, AppConfig.WATCHLIST));
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(R.string.ssl_error), text(R.id.error_title));
        activity.findViewById(R.id.retry).performClick();
        assertEquals(AppConfig.WATCHLIST, loaded());

        // The crash replaces the WebView, and Retry loads the failed address in the new one.
        WebView dead = web();
        assertTrue(client().onRenderProcessGone(dead, null));
        assertNotSame(dead, web());
        assertEquals(activity.getString(R.string.renderer_error), text(R.id.error_title));
        activity.findViewById(R.id.retry).performClick();
        assertEquals(AppConfig.WATCHLIST, loaded());
    }

    @Test
    public void videoGoesFullscreenUntilBack() {
        View video = new View(activity);
        boolean[] hidden = {false};
        // The lambda stands in for the custom view callback and records that it was told.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup fullscreen = activity.findViewById(R.id.fullscreen_container);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(video, fullscreen.getChildAt(0));
        // Back closes fullscreen instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chosenFilesOrNothingGoBackToThePage() {
        // Holds the array the page would receive.
        Uri[][] answer = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(chrome().onShowFileChooser(web(), files -> answer[0] = files, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.file_upload), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://files/poster.jpg");
        // Delivered to onActivityResult with the chooser's request code.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answer[0][0]);

        chrome().onShowFileChooser(web(), files -> answer[0] = files, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled choice reaches the page as null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void diagnosticsReportThePageOrThatItChanged() {
        // No page has finished yet, so pageState still counts as busy.
        more(activity, R.string.page_diagnostics);
        assertToast(activity, R.string.diagnostics_pending);
        load(AppConfig.HOME);
        more(activity, R.string.page_diagnostics);
        assertEquals(PageDiagnostics.SCRIPT, shadowOf(web()).getLastEvaluatedJavascript());
        // The answer is a JSON-encoded string, as evaluateJavascript delivers it, holding an
        // escaped newline.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"DOM: complete\\nBody: block\"");
        assertEquals(activity.getString(R.string.diagnostics_format, AppConfig.HOME, "DOM: complete\nBody: block"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        more(activity, R.string.page_diagnostics);
        // A new page starts before the answer arrives, so the generation differs and only the
        // changed toast appears.
        client().onPageStarted(web(), AppConfig.WATCHLIST, null);
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"DOM: loading\"");
        assertToast(activity, R.string.diagnostics_changed);
    }

    @Test
    public void resetSessionClearsTheSiteDataAndGoesHome() {
        // A cookie gives the reset something to remove.
        CookieManager.getInstance().setCookie(AppConfig.HOME, "session=1");
        tap(2);
        more(activity, R.string.reset_session);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        assertEquals(AppConfig.HOME, loaded());
        // History is cleared only when HOME finishes after the reset.
        load(AppConfig.HOME);
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }

    @Test
    public void softwareDisplayIsKeptAcrossStarts() {
        more(activity, R.string.software_display_test);
        assertToast(activity, R.string.software_display_on);
        assertEquals(View.LAYER_TYPE_SOFTWARE, web().getLayerType());
        // A second instance reads the same stored setting, so its WebView starts in software mode
        // too.
        Activity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.LAYER_TYPE_SOFTWARE, web(next).getLayerType());
        more(activity, R.string.software_display_test);
        assertToast(activity, R.string.software_display_off);
        assertEquals(View.LAYER_TYPE_HARDWARE, web().getLayerType());
    }

    @Test
    public void testPagesLoadInTheApp() {
        // Ids 3 and 4 are the two items in the test-page submenu.
        more(activity, 3);
        assertEquals(AppConfig.FV_SAMPLE, loaded());
        more(activity, 4);
        assertEquals(AppConfig.IFRAME_SAMPLE, loaded());
    }

    @Test
    public void aboutPresentsTheAppAndItsVersion() {
        more(activity, R.string.about);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.brand), about.getTitle().toString());
        // The message is the raw resource text followed by the version name.
        assertTrue(about.getMessage().toString().startsWith("Exampleflix brings the film site"));
        assertTrue(about.getMessage().toString().endsWith(BuildConfig.VERSION_NAME));
    }
}
