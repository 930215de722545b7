/*
 * Checks incoming push data maps and turns them into Announcement values that pick the
 * notification text, channel and page. parse accepts schema '1' only, with three kinds: test
 * events, films keyed by post_id, and updates keyed by version_code. For films and updates the
 * event id must equal the kind prefix plus the object number. This ties the id used for
 * deduplication to the object it announces.
 */
package com.lannoza.app;

import java.util.Map;

public final class PushPolicy {
    public static final String FILMS_TOPIC = "ghc_android_films_v1";
    public static final String UPDATES_TOPIC = "ghc_android_updates_v1";
    public static final String FILMS_CHANNEL = "ghc_films_v1";
    public static final String UPDATES_CHANNEL = "ghc_updates_v1";
    /**
     * PushService drops messages sent more than 24 hours (86,400,000 ms) earlier.
     */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    public static final String FILM_MESSAGE = "New films added to Exampleflix.";
    public static final String UPDATE_MESSAGE = "A new Exampleflix app version is available.";

    private PushPolicy() {}

    public static final class Announcement {
        public final String kind;
        public final String eventId;
        public final long objectId;

        private Announcement(String kind, String eventId, long objectId) {
            this.kind = kind;
            this.eventId = eventId;
            this.objectId = objectId;
        }

        public boolean isUpdate() {
            return "update".equals(kind);
        }

        public String message() {
            return isUpdate() ? UPDATE_MESSAGE : FILM_MESSAGE;
        }

        public String channel() {
            return isUpdate() ? UPDATES_CHANNEL : FILMS_CHANNEL;
        }

        public String pageUrl() {
            // Only films link to a specific post; updates and test events open the home page.
            return "film".equals(kind)
                ? AppConfig.HOME + "?p=" + objectId
                : AppConfig.HOME;
        }
    }

    public static Announcement parse(Map<String, String> data, int currentVersion) {
        if (data == null || !"1".equals(data.get("schema"))) return null;
        String kind = data.get("kind");
        String eventId = data.get("event_id");
        if ("test".equals(kind)) {
            // A test id is 'test_' followed by exactly 36 hex digits or hyphens.
            return eventId != null && eventId.matches("test_[a-f0-9-]{36}")
                ? new Announcement(kind, eventId, 0L) : null;
        }
        String objectField = "film".equals(kind) ? "post_id"
            : "update".equals(kind) ? "version_code" : null;
        if (objectField == null) return null;
        String objectValue = data.get(objectField);
        // At most 18 digits with no leading zero stays below Long.MAX_VALUE, which has 19 digits,
        // so parseLong does not overflow here.
        if (objectValue == null || !objectValue.matches("[1-9][0-9]{0,17}")) return null;
        long objectId;
        try {
            objectId = Long.parseLong(objectValue);
        } catch (NumberFormatException ignored) {
            return null;
        }
        String expected = ("film".equals(kind) ? "film_" : "update_") + objectId;
        // post_id '42' requires event_id 'film_42'; '042' was already rejected, so the two forms
        // cannot differ.
        if (!expected.equals(eventId)) return null;
        // Updates must fit an int version code and be newer than the running build.
        if ("update".equals(kind)
                && (objectId > Integer.MAX_VALUE || objectId <= currentVersion)) {
            return null;
        }
        return new Announcement(kind, eventId, objectId);
    }
}
