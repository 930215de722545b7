/*
 * Receives Firebase messages and turns valid, recent, wanted announcements into one notification
 * each, and re-syncs topics whenever a new token arrives. The allowed and seen checks, posting and
 * remembering all run under the PushController class lock. As a result, two deliveries of the same
 * event cannot both pass the seen check.
 */
package com.lannoza.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushController.reconcile(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushPolicy.Announcement announcement = PushPolicy.parse(message.getData(),
            BuildConfig.VERSION_CODE);
        if (announcement == null) return;
        long sentTime = message.getSentTime();
        // A sent time of zero or less is treated as unknown and skips the age check.
        if (sentTime > 0 && System.currentTimeMillis() - sentTime > PushPolicy.MAX_AGE_MS) {
            return;
        }
        PushController.createChannels(this);
        synchronized (PushController.class) {
            if (!PushController.allowed(this, announcement.isUpdate())
                || PushController.seen(this, announcement.eventId)) return;
            // The event id in the data URI makes each intent distinct under Intent.filterEquals,
            // so with request code 0 and FLAG_UPDATE_CURRENT one notification's extras do not
            // overwrite another's.
            Intent route = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("ghc-push://event/" + announcement.eventId))
                .putExtra("ghc_push_kind", announcement.kind)
                .putExtra("ghc_push_object", announcement.objectId)
                .putExtra("ghc_push_event", announcement.eventId);
            PendingIntent open = PendingIntent.getActivity(this, 0, route,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, announcement.channel())
                .setSmallIcon(R.drawable.ic_stat_ghc)
                .setColor(0xFFD71920)
                .setContentTitle("Exampleflix")
                .setContentText(announcement.message())
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setGroup("ghc_announcements")
                .build();
            try {
                // Tagging by event id with the fixed id 1 gives each event its own notification;
                // the id is remembered only after posting succeeds, so a SecurityException leaves
                // it eligible for a later delivery.
                getSystemService(NotificationManager.class)
                    .notify(announcement.eventId, 1, notification);
                PushController.remember(this, announcement.eventId);
            } catch (SecurityException ignored) {
            }
        }
    }
}
