/*
 * Stores the user's push choices in a private preferences file and keeps Firebase Messaging topic
 * subscriptions and notification channels in line with them. setWanted saves a choice and calls
 * reconcile. reconcile creates both channels, then subscribes or unsubscribes each topic by
 * whether the choice, the notification permission and the channel importance all allow it. A
 * stored 'registered' flag lets reconcile skip Firebase on devices that never opted in, yet still
 * unsubscribe once one has. seen and remember keep a bounded, pipe-separated list of delivered
 * event ids, synchronized on the class, the same lock PushService holds.
 */
package com.lannoza.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushController {
    private PushController() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ghc_push", Context.MODE_PRIVATE);
    }

    public static boolean filmsWanted(Context context) {
        return prefs(context).getBoolean("films", false);
    }

    public static boolean updatesWanted(Context context) {
        return prefs(context).getBoolean("updates", false);
    }

    public static boolean prompted(Context context) {
        return prefs(context).getBoolean("prompted", false);
    }

    public static void markPrompted(Context context) {
        prefs(context).edit().putBoolean("prompted", true).apply();
    }

    public static void setWanted(Context context, boolean update, boolean wanted) {
        prefs(context).edit().putBoolean(update ? "updates" : "films", wanted).apply();
        // Turning either kind off clears every notification this app has posted, not only that
        // kind's.
        if (!wanted) context.getSystemService(NotificationManager.class).cancelAll();
        reconcile(context);
    }

    public static boolean hasGoogleServices(Context context) {
        return GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Recreating an existing channel keeps the user's importance setting, so this can run on every
     * reconcile and every message.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel films = new NotificationChannel(PushPolicy.FILMS_CHANNEL,
            "New films", NotificationManager.IMPORTANCE_DEFAULT);
        films.setDescription("Announcements when new films are published.");
        films.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel updates = new NotificationChannel(PushPolicy.UPDATES_CHANNEL,
            "App updates", NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription("Announcements about new versions of this app.");
        updates.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(films);
        manager.createNotificationChannel(updates);
    }

    public static boolean permitted(Context context) {
        // Below API 33 there is no runtime notification permission, so only the app-wide enabled
        // switch is checked.
        return (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static boolean allowed(Context context, boolean update) {
        if (!(update ? updatesWanted(context) : filmsWanted(context)) || !permitted(context)) {
            return false;
        }
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
            .getNotificationChannel(update ? PushPolicy.UPDATES_CHANNEL : PushPolicy.FILMS_CHANNEL);
        // A missing channel counts as allowed; only a channel the user set to no importance blocks
        // the kind.
        return channel == null ||
            channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static void reconcile(Context context) {
        createChannels(context);
        if (!hasGoogleServices(context)) return;
        boolean films = allowed(context, false);
        boolean updates = allowed(context, true);
        // Returning here keeps Firebase untouched on a device that has never allowed either kind.
        if (!films && !updates && !prefs(context).getBoolean("registered", false)) return;

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Auto-init is enabled only while at least one kind is allowed.
        messaging.setAutoInitEnabled(films || updates);
        if (films || updates) {
            // registered is never cleared, so later reconciles still reach the unsubscribe calls
            // after both kinds are turned off.
            prefs(context).edit().putBoolean("registered", true).apply();
        }
        if (films) messaging.subscribeToTopic(PushPolicy.FILMS_TOPIC);
        else messaging.unsubscribeFromTopic(PushPolicy.FILMS_TOPIC);
        if (updates) messaging.subscribeToTopic(PushPolicy.UPDATES_TOPIC);
        else messaging.unsubscribeFromTopic(PushPolicy.UPDATES_TOPIC);
    }

    public static synchronized boolean seen(Context context, String eventId) {
        // Wrapping both the stored list and the id in '|' makes the match exact: id 'b' is not
        // found in stored 'a|ab'.
        String ids = "|" + prefs(context).getString("seen", "") + "|";
        return ids.contains("|" + eventId + "|");
    }

    // Keeps at most the 127 most recent ids plus the new one.
    public static synchronized void remember(Context context, String eventId) {
        String stored = prefs(context).getString("seen", "");
        String[] existing = stored.isEmpty() ? new String[0] : stored.split("\\|");
        StringBuilder next = new StringBuilder();
        // With 130 stored ids the loop starts at index 3 and copies 127 ids, then the new id is
        // appended for 128 in total.
        for (int i = Math.max(0, existing.length - 127); i < existing.length; i++) {
            next.append(existing[i]).append('|');
        }
        next.append(eventId);
        // commit writes synchronously, so the id is stored before the lock is released and a
        // repeated delivery sees it.
        prefs(context).edit().putString("seen", next.toString()).commit();
    }
}
