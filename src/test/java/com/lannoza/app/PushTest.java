/*
 * Runs PushService and MainActivity under Robolectric: data bundles go through onMessageReceived,
 * shown notifications are counted through the NotificationManager shadow, and a notification's tap
 * intent is replayed into MainActivity. Stored choices set with PushController.setWanted decide
 * which kinds are shown, and POST_NOTIFICATIONS is granted first wherever a notification is
 * expected. Menu and page helpers come from MainActivityTest.
 */
package com.lannoza.app;

import static com.lannoza.app.MainActivityTest.loaded;
import static com.lannoza.app.MainActivityTest.more;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * setupService runs the service's creation lifecycle before any message arrives.
     */
    private final PushService service = Robolectric.setupService(PushService.class);

    /**
     * Builds a schema 1 data message; google.sent_time is the sent time RemoteMessage reports,
     * which the age check uses.
     */
    private void receive(long sentTime, String kind, String eventId, String objectField, String objectId) {
        Bundle data = new Bundle();
        data.putString("schema", "1");
        data.putString("kind", kind);
        data.putString("event_id", eventId);
        data.putString(objectField, objectId);
        data.putLong("google.sent_time", sentTime);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void receiveFilm(String postId) {
        receive(System.currentTimeMillis(), "film", "film_" + postId, "post_id", postId);
    }

    private int shown() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void filmAnnouncementIsNotifiedAndItsTapOpensTheFilm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushController.setWanted(app, false, true);
        receiveFilm("42");
        // Pulls the intent saved in the first notification's PendingIntent; launching a fresh
        // activity with it must load the film page.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AppConfig.HOME + "?p=42", loaded(Robolectric.buildActivity(MainActivity.class, tap).setup().get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // On a running activity, an event id that no longer matches post 42 leads to the home
        // page, while the untouched tap still opens the film.
        running.newIntent(new Intent(tap).putExtra("ghc_push_event", "film_43"));
        assertEquals(AppConfig.HOME, loaded(running.get()));
        running.newIntent(tap);
        assertEquals(AppConfig.HOME + "?p=42", loaded(running.get()));
    }

    @Test
    public void menuChoiceIsStoredAndAsksForThePermissionOnce() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Item 1 stores the film choice and requests POST_NOTIFICATIONS. The channel is deleted
        // before a denied result (-1), and must exist afterwards, so the result handler recreates
        // it even on denial.
        more(activity, 1);
        assertTrue(PushController.filmsWanted(app));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        notifications.deleteNotificationChannel(PushPolicy.FILMS_CHANNEL);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertNotNull(notifications.getNotificationChannel(PushPolicy.FILMS_CHANNEL));

        // A second activity choosing item 2 stores updates without another permission request, and
        // item 1 still shows checked, so the earlier choice persisted.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        more(next, 2);
        assertTrue(PushController.updatesWanted(app));
        assertNull(shadowOf(next).getLastRequestedPermission());
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1).isChecked());
    }

    @Test
    public void staleRepeatedOrUnwantedAnnouncementsAreNotNotified() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushController.setWanted(app, false, true);
        receiveFilm("42");
        // Clearing the first notification makes later counts cover only what follows: a repeated
        // film_42 and a film_43 sent a minute past MAX_AGE_MS are both dropped.
        notifications.cancelAll();
        receiveFilm("42");
        receive(System.currentTimeMillis() - PushPolicy.MAX_AGE_MS - 60_000L, "film", "film_43", "post_id", "43");
        assertEquals(0, shown());
        receive(System.currentTimeMillis(), "update", "update_7", "version_code", "7");
        assertEquals(0, shown());
        PushController.setWanted(app, true, true);
        PushController.setWanted(app, false, false);
        receiveFilm("44");
        assertEquals(0, shown());
        // After the flags change, films stay silent, yet update_7 now shows even with sent time 0.
        receive(0L, "update", "update_7", "version_code", "7");
        assertEquals(1, shown());
    }
}
