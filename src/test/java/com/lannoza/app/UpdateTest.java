/*
 * Runs UpdateClient and MainActivity's update check against a local HTTPS server that answers
 * every path with the status, Location and body last set by answer. The server is built once
 * before all tests and stopped after them, and the shared response fields are volatile because the
 * server thread reads what the test thread writes. Each test must call answer before triggering a
 * request.
 */
package com.lannoza.app;

import static com.lannoza.app.MainActivityTest.idle;
import static com.lannoza.app.MainActivityTest.more;
import static com.lannoza.app.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * UpdateClient against the release endpoint, served over HTTPS on 127.0.0.1:443 (src/test/resources/hosts).
 * The JDK's own TLS carries it: with Robolectric's Conscrypt installed first, the JDK's TLS fails to start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /**
     * Carried in the release metadata; a confirmed download must start an activity with exactly
     * this address.
     */
    private static final String APK = "https://site.example/app/exampleflix-1.2.0.apk";
    private static HttpsServer server;
    private static volatile int status;
    private static volatile String location;
    private static volatile String body;

    /**
     * Only the package name varies, so the third case isolates the package check.
     */
    private static String release(String packageName) {
        return "{\"schemaVersion\":1,\"packageName\":\"" + packageName + "\",\"versionCode\":7,"
            + "\"versionName\":\"1.2.0\",\"minSdk\":26,\"apkUrl\":\"" + APK + "\"}";
    }

    /**
     * Read by the handler at request time, so it sets what the next request receives.
     */
    private static void answer(int code, String redirect, String json) {
        status = code;
        location = redirect;
        body = json;
    }

    @BeforeClass
    public static void serveTheSite() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // One store gives both key and trust material, so a client using this context trusts the
        // server's certificate.
        try (InputStream in = UpdateTest.class.getResourceAsStream("/site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // HttpsURLConnection instances created afterwards use this context by default.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // A backlog of 0 lets the system choose its default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            // A length of -1 declares no response body, used for the empty redirect answer.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void newerReleaseIsOfferedAndItsDownloadOpensTheApk() throws Exception {
        answer(200, null, release(BuildConfig.APPLICATION_ID));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        more(activity, R.string.check_updates);
        MainActivityTest.assertToast(activity, R.string.checking_updates);
        // The fetch completes off the main thread, so this polls up to 200 times at 50 ms, about
        // ten seconds, running pending main-thread tasks with idle() until a dialog appears.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(activity.getString(R.string.update_available, "1.2.0"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming must open the APK address as the started activity's data.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void untrustedRedirectsOversizedMetadataAndOtherPackagesAreRefused() {
        // A redirect to a foreign host is refused as untrusted, valid metadata padded with 16384
        // spaces as unavailable, and another package as invalid, each checked by its exact
        // message.
        answer(302, "https://evil.example/wp-json/ghc-android/v1/release", "");
        assertEquals("Untrusted update endpoint", assertThrows(IOException.class, UpdateClient::fetch).getMessage());
        answer(200, null, release(BuildConfig.APPLICATION_ID) + " ".repeat(16384));
        assertEquals("Update metadata unavailable", assertThrows(IOException.class, UpdateClient::fetch).getMessage());
        answer(200, null, release("com.example.other"));
        assertEquals("Invalid update metadata", assertThrows(IOException.class, UpdateClient::fetch).getMessage());
    }
}
