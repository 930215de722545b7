/*
 * Hosts the site in one WebView and sends every navigation through open, which asks UrlPolicy, via
 * divert, whether an address loads in the app, goes to the browser or another app, or is refused.
 * PageLoadState is shared by the activity and its PageClient: open and reload record a navigation
 * before loading, the client reports page starts, finishes and errors back, and its generation
 * number lets delayed retries and diagnostics answers see that the page changed meanwhile. Push
 * notification taps arrive as intent extras, which are rebuilt into a map for PushPolicy. The More
 * menu adds login, update checks, notification choices, diagnostics, session reset and a
 * software-rendering toggle.
 */
package com.lannoza.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONTokener;

/** The site in a WebView, with the navigation bar, the error panel and the More menu. */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to answer the pending file chooser callback.
     */
    private static final int UPLOAD_REQUEST = 1;
    /**
     * Request code for the notification permission; its answer only triggers
     * PushController.reconcile.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    /**
     * Milliseconds diagnose waits for the script's answer before it shows the timeout toast
     * instead.
     */
    private static final long DIAGNOSTICS_TIMEOUT_MS = 5000L;

    /**
     * Shared with PageClient: it decides which callbacks belong to the current page, counts
     * retries and supplies the generation that delayed work checks.
     */
    private final PageLoadState pageState = new PageLoadState();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by createWebView after a renderer crash, so code must read this field each time
     * rather than keep an older reference.
     */
    private WebView webView;
    private View progress;
    private View errorPanel;
    private ViewGroup fullscreen;
    /**
     * Non-null only while a fullscreen view from the page is shown; hideCustomView resets it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Pending file chooser callback; it gets answered once, either from onActivityResult or with
     * null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * Address last shown in the error panel; Retry and the browser button reopen it, and reload
     * falls back to it when the WebView has no URL.
     */
    private String failedUrl;
    /**
     * Set by an in-app logout link or a session reset; the next page that PageLoadState accepts as
     * finished clears back history, and the flag is then reset.
     */
    private boolean clearHistoryOnFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        errorPanel = findViewById(R.id.error_panel);
        fullscreen = findViewById(R.id.fullscreen_container);
        // Must run before the first open, which uses webView.
        createWebView();
        // The bar's buttons in layout order: Home, Search, Watchlist, Account, refresh and more.
        Runnable[] buttons = {() -> open(AppConfig.HOME), this::search,
            () -> open(AppConfig.WATCHLIST), () -> open(AppConfig.ACCOUNT), this::reload, this::showMore};
        // Buttons are paired with children by index, so the layout's child order must match the
        // array; a layout with fewer children gives a null child and fails here.
        ViewGroup navigation = findViewById(R.id.navigation);
        for (int i = 0; i < buttons.length; i++) {
            Runnable button = buttons[i];
            navigation.getChildAt(i).setOnClickListener(v -> button.run());
        }
        findViewById(R.id.retry).setOnClickListener(v -> open(failedUrl));
        findViewById(R.id.error_browser).setOnClickListener(v -> view(failedUrl));
        // A push notification that launched the activity chooses the first page; any other launch
        // opens HOME.
        String page = pushPage(getIntent());
        open(page == null ? AppConfig.HOME : page);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; onRequestPermissionsResult calls it again after the notification
        // permission answer.
        PushController.reconcile(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest intent.
        setIntent(intent);
        String page = pushPage(intent);
        // Intents that carry no valid push leave the current page untouched.
        if (page != null) open(page);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the app reloads only a page that ended badly and is not still loading,
        // with a toast first.
        if (!pageState.isHealthy() && !pageState.isBusy()) {
            toast(R.string.return_refresh);
            reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves fullscreen video first, then steps back in WebView history, and only then
        // finishes the activity.
        if (customView != null) hideCustomView();
        else if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a result with no pending callback, are ignored.
        if (requestCode != UPLOAD_REQUEST || upload == null) return;
        // Like FileChooserParams.parseResult, which needs the WebView provider: one file or null.
        boolean chosen = resultCode == RESULT_OK && data != null && data.getData() != null;
        // Only one file is passed on; null tells the page the choice was cancelled or empty.
        upload.onReceiveValue(chosen ? new Uri[] {data.getData()} : null);
        // Cleared so the same callback is never answered twice.
        upload = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == NOTIFICATION_REQUEST) PushController.reconcile(this);
    }

    private void createWebView() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        // The layer type follows the stored preference, including for a WebView rebuilt after a
        // renderer crash.
        applyDisplay();
        ((ViewGroup) findViewById(R.id.web_container)).addView(webView,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Loads an address in the app, or hands it where UrlPolicy.destination sends it. */
    private void open(String url) {
        // Addresses handled outside the app never touch pageState or the WebView.
        if (divert(url)) return;
        // The navigation is recorded before loading so the page's callbacks are checked against
        // this address.
        pageState.navigate(url);
        webView.loadUrl(url);
    }

    // Returns false when the address belongs in the WebView, else handles it outside.
    private boolean divert(String url) {
        // The default branch covers every destination not listed above, so anything else is
        // refused with a toast.
        switch (UrlPolicy.destination(url)) {
            case IN_APP:
                // After a logout, Back must not return to the account pages.
                if (UrlPolicy.isLogout(url)) clearHistoryOnFinish = true;
                return false;
            case BROWSER:
                // Site addresses bound for the browser first ask for confirmation in a dialog;
                // other hosts open straight away. Both return true because the WebView must not
                // load them.
                if (!UrlPolicy.isSiteUrl(url)) view(url);
                else new AlertDialog.Builder(this).setTitle(R.string.purchase_title)
                    .setMessage(R.string.purchase_message)
                    .setPositiveButton(R.string.continue_browser, (dialog, which) -> view(url))
                    .setNegativeButton(R.string.cancel, null).show();
                return true;
            case EXTERNAL_APP:
                view(url);
                return true;
            default:
                toast(R.string.blocked_link);
                return true;
        }
    }

    private void view(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app for the scheme, for example a mail link, the user gets a toast instead
            // of a crash.
            toast(R.string.no_external_app);
        }
    }

    private void reload() {
        String url = webView.getUrl();
        // A WebView with nothing loaded, or freshly rebuilt after a crash, goes through open with
        // the failed address or HOME, so the policy check runs again.
        if (url == null) {
            open(failedUrl == null ? AppConfig.HOME : failedUrl);
            return;
        }
        // Even a reload records a navigation, so that its start and finish callbacks are accepted.
        pageState.navigate(url);
        webView.reload();
    }

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void showError(String url, int title, String message, String response) {
        // Kept for the Retry and browser buttons. message and response may be null, which leaves
        // those text views empty.
        failedUrl = url;
        progress.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.error_title)).setText(title);
        ((TextView) findViewById(R.id.error_message)).setText(message);
        ((TextView) findViewById(R.id.server_response)).setText(response);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void hideCustomView() {
        // The guard lets both Back and onHideCustomView call this, and the callback is told only
        // once per shown view.
        if (customView == null) return;
        fullscreen.removeView(customView);
        fullscreen.setVisibility(View.GONE);
        customView = null;
        // The page is told last, after the view has left the container.
        customViewCallback.onCustomViewHidden();
    }

    // The extras that PushService puts on its notification, checked again by PushPolicy.parse.
    private static String pushPage(Intent intent) {
        // A missing kind or event extra goes into the map as null, and a missing object id becomes
        // "0"; the id is stored as post_id for film pushes and as version_code otherwise. A null
        // announcement from PushPolicy.parse means no page.
        String kind = intent.getStringExtra("ghc_push_kind");
        Map<String, String> data = new HashMap<>();
        data.put("schema", "1");
        data.put("kind", kind);
        data.put("event_id", intent.getStringExtra("ghc_push_event"));
        data.put("film".equals(kind) ? "post_id" : "version_code",
            String.valueOf(intent.getLongExtra("ghc_push_object", 0L)));
        PushPolicy.Announcement announcement = PushPolicy.parse(data, BuildConfig.VERSION_CODE);
        return announcement == null ? null : announcement.pageUrl();
    }

    private void search() {
        EditText field = new EditText(this);
        field.setHint(R.string.search_hint);
        field.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.search).setView(field)
            .setPositiveButton(R.string.search, (dialog, which) -> {
                String query = field.getText().toString();
                // Whitespace-only queries are dropped; UrlPolicy.searchUrl receives the text
                // untrimmed.
                if (!query.trim().isEmpty()) open(UrlPolicy.searchUrl(query));
            })
            .setNegativeButton(R.string.cancel, null).show();
    }

    private void showMore() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.more));
        Menu menu = popup.getMenu();
        // Items titled from string resources use that resource id as their menu id, while the
        // literal-titled items use 1 to 4. The checked states are read anew each time the menu
        // opens.
        add(menu, R.string.login, () -> open(UrlPolicy.loginUrl()));
        add(menu, R.string.register, () -> open(AppConfig.REGISTER));
        add(menu, R.string.check_updates, this::checkUpdates);
        add(menu, 1, "New films", () -> choosePush(false))
            .setCheckable(true).setChecked(PushController.filmsWanted(this));
        add(menu, 2, "App updates", () -> choosePush(true))
            .setCheckable(true).setChecked(PushController.updatesWanted(this));
        add(menu, R.string.page_diagnostics, this::diagnose);
        add(menu, R.string.reset_session, this::confirmReset);
        add(menu, R.string.software_display_test, this::toggleSoftwareDisplay)
            .setCheckable(true).setChecked(softwareDisplay());
        // The submenu's own id is the same string resource as its title.
        Menu tests = menu.addSubMenu(Menu.NONE, R.string.test_pages, Menu.NONE, R.string.test_pages);
        add(tests, 3, AppConfig.FV_SAMPLE, () -> open(AppConfig.FV_SAMPLE));
        add(tests, 4, AppConfig.IFRAME_SAMPLE, () -> open(AppConfig.IFRAME_SAMPLE));
        add(menu, R.string.about, this::about);
        popup.show();
    }

    private MenuItem add(Menu menu, int title, Runnable action) {
        // The string resource doubles as the menu item id.
        return add(menu, title, getText(title), action);
    }

    private static MenuItem add(Menu menu, int id, CharSequence title, Runnable action) {
        return menu.add(Menu.NONE, id, Menu.NONE, title).setOnMenuItemClickListener(item -> {
            action.run();
            // Returning true marks the click as consumed.
            return true;
        });
    }

    private void checkUpdates() {
        toast(R.string.checking_updates);
        // The fetch runs off the main thread. Any exception becomes a null release, which is then
        // shown as updates being unavailable.
        new Thread(() -> {
            UpdateClient.Release release;
            try {
                release = UpdateClient.fetch();
            } catch (Exception e) {
                release = null;
            }
            // The result is copied into a final local so the lambda can capture it.
            UpdateClient.Release result = release;
            runOnUiThread(() -> showRelease(result));
        }).start();
    }

    private void showRelease(UpdateClient.Release release) {
        // Checks run in order. For example, with an installed version code of 12, a release of 12
        // or lower is only a toast, a newer release needing a higher SDK gets no APK button, and
        // otherwise the APK is offered.
        if (release == null) {
            offerDownload(getString(R.string.updates_unavailable), null);
        } else if (release.versionCode <= BuildConfig.VERSION_CODE) {
            toast(R.string.up_to_date);
        } else if (release.minSdk > Build.VERSION.SDK_INT) {
            offerDownload(getString(R.string.update_requires_android, release.minSdk), null);
        } else {
            offerDownload(getString(R.string.update_available, release.versionName), release.apkUrl);
        }
    }

    private void offerDownload(String message, String apkUrl) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(message)
            .setNeutralButton(R.string.download_page, (d, which) -> view(AppConfig.APP_DOWNLOAD))
            .setNegativeButton(R.string.cancel, null);
        // The direct APK button appears only when a compatible release gave its address; the
        // download page button is always there.
        if (apkUrl != null) dialog.setPositiveButton(R.string.download_update, (d, which) -> view(apkUrl));
        dialog.show();
    }

    private void choosePush(boolean update) {
        // Flips the stored choice for the chosen kind; the new value decides whether a permission
        // prompt is needed.
        boolean wanted = !(update ? PushController.updatesWanted(this) : PushController.filmsWanted(this));
        PushController.setWanted(this, update, wanted);
        // The prompt is shown only when turning a choice on, on API 33 or later, if it was never
        // prompted before and the permission is not granted. It is marked before the request, so
        // the app asks at most once.
        if (wanted && Build.VERSION.SDK_INT >= 33 && !PushController.prompted(this)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            PushController.markPrompted(this);
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
        }
    }

    private void diagnose() {
        String url = webView.getUrl();
        if (url == null) {
            toast(R.string.diagnostics_no_document);
            return;
        }
        // While a page is loading there is nothing stable to report, so the script is not run.
        if (pageState.isBusy()) {
            toast(R.string.diagnostics_pending);
            return;
        }
        // The generation captured here is compared when the answer arrives. The shared flag makes
        // only the first of timer and answer act; the timer is not cancelled and simply finds the
        // flag set.
        long generation = pageState.generation();
        boolean[] answered = {false};
        handler.postDelayed(() -> {
            if (answered[0]) return;
            answered[0] = true;
            toast(R.string.diagnostics_timeout);
        }, DIAGNOSTICS_TIMEOUT_MS);
        webView.evaluateJavascript(PageDiagnostics.SCRIPT, value -> {
            if (answered[0]) return;
            answered[0] = true;
            Object report = null;
            try {
                // evaluateJavascript hands back a JSON encoding of the script's result, so a JSON
                // string decodes to the report text; anything unparsable leaves report null.
                report = new JSONTokener(value).nextValue();
            } catch (Exception ignored) {
            }
            // A page change outranks a good report, so a stale answer is never shown as the
            // current page's.
            if (generation != pageState.generation()) toast(R.string.diagnostics_changed);
            else if (!(report instanceof String)) toast(R.string.diagnostics_unavailable);
            else new AlertDialog.Builder(this).setTitle(R.string.page_diagnostics)
                .setMessage(getString(R.string.diagnostics_format, url, report)).show();
        });
    }

    private void confirmReset() {
        new AlertDialog.Builder(this).setTitle(R.string.reset_title).setMessage(R.string.reset_message)
            .setPositiveButton(R.string.reset_confirm, (dialog, which) -> {
                // Clears cookies, web storage and cache, then history once HOME finishes loading.
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();
                webView.clearCache(true);
                clearHistoryOnFinish = true;
                open(AppConfig.HOME);
            })
            .setNegativeButton(R.string.cancel, null).show();
    }

    private boolean softwareDisplay() {
        // Activity preferences, so the setting is shared by every instance of this activity and
        // kept across starts.
        return getPreferences(MODE_PRIVATE).getBoolean("software_display", false);
    }

    private void toggleSoftwareDisplay() {
        boolean on = !softwareDisplay();
        getPreferences(MODE_PRIVATE).edit().putBoolean("software_display", on).apply();
        applyDisplay();
        toast(on ? R.string.software_display_on : R.string.software_display_off);
    }

    private void applyDisplay() {
        // Software layers apply to this WebView only; the hardware type is the other choice.
        webView.setLayerType(softwareDisplay() ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
    }

    private void about() {
        String text;
        try (Scanner scanner = new Scanner(getResources().openRawResource(R.raw.app_presentation), "UTF-8")) {
            // The \A delimiter makes the whole resource a single token, read as UTF-8.
            text = scanner.useDelimiter("\\A").next().trim();
        }
        new AlertDialog.Builder(this).setTitle(R.string.brand).setIcon(R.drawable.brand_logo)
            .setMessage(text + "\n\nVersion " + BuildConfig.VERSION_NAME).show();
    }

    private final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only top-level navigations are diverted; frames and subresources always load in the
            // WebView.
            return request.isForMainFrame() && divert(request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageState.started(url);
            progress.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finish that PageLoadState rejects, such as one for another address, leaves the
            // progress bar and history alone.
            if (!pageState.finished(url)) return;
            progress.setVisibility(View.GONE);
            if (clearHistoryOnFinish) view.clearHistory();
            // Reset after every accepted finish, so a logout or reset clears history once.
            clearHistoryOnFinish = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String url = request.getUrl().toString();
            // Errors that do not belong to the current main-frame navigation are ignored.
            if (pageState.acceptError(url, request.isForMainFrame())) {
                showError(url, R.string.connection_title, getString(R.string.connection_message), null);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            String url = request.getUrl().toString();
            if (!pageState.acceptError(url, request.isForMainFrame())) return;
            Map<String, String> headers = response.getResponseHeaders();
            // RetryPolicy gets the method, status, retries so far, the Retry-After and
            // cf-mitigated headers and the current time, and returns a delay in milliseconds or
            // NO_RETRY.
            long delay = RetryPolicy.delay(url, request.getMethod(), response.getStatusCode(),
                pageState.retries(), RetryPolicy.header(headers, "Retry-After"),
                RetryPolicy.header(headers, "cf-mitigated"), System.currentTimeMillis());
            // scheduleRetry can refuse even when a delay was given, which falls through to the
            // plain HTTP error panel.
            if (delay != RetryPolicy.NO_RETRY && pageState.scheduleRetry()) {
                showError(url, R.string.retrying_title,
                    getString(R.string.retrying_message, (int) ((delay + 999L) / 1000L)), null);
                long generation = pageState.generation();
                handler.postDelayed(() -> {
                    // The delayed load runs only if consumeRetry still accepts the generation
                    // captured above, so a navigation made during the wait drops it.
                    if (pageState.consumeRetry(generation)) webView.loadUrl(url);
                }, delay);
            } else {
                showError(url, R.string.http_error,
                    getString(R.string.http_error_status, response.getStatusCode()), response.getReasonPhrase());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error) {
            // Every certificate error is cancelled; the panel is shown only if the error belongs
            // to the current page.
            sslHandler.cancel();
            if (pageState.acceptError(error.getUrl(), true)) {
                showError(error.getUrl(), R.string.ssl_error, null, null);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The address is read before the view is destroyed, and showError stores it so Retry
            // reloads it in the new WebView.
            String url = view.getUrl();
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
            createWebView();
            showError(url, R.string.renderer_error, null, null);
            // True tells the system the app handled the crash, so the activity keeps running with
            // a new WebView.
            return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is showing is refused at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullscreen.addView(view);
            fullscreen.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An older pending chooser is answered with null first, so its page is not left
            // waiting.
            if (upload != null) upload.onReceiveValue(null);
            upload = callback;
            startActivityForResult(Intent.createChooser(params.createIntent(), getString(R.string.file_upload)),
                UPLOAD_REQUEST);
            // True promises the page that its callback will be answered later.
            return true;
        }
    }
}
