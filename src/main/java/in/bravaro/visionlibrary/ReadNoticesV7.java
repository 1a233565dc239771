/*
 * Tracks notice notifications per account in the library_notice_v7 preferences with three key
 * sets. known holds keys posted or adopted, read holds keys marked read since the last lock, and
 * cleared holds keys removed at a lock, which are never posted again. post shows a notification
 * tagged with the owner and key, mark and its batch forms add known keys to read, and lock cancels
 * read notifications, moves their keys to cleared and raises pending_lock until unlocked lowers
 * it. owner and reset wipe everything when the account changes. The set-changing methods are
 * synchronized on the class, so their read-modify-write steps don't interleave.
 */
package in.bravaro.visionlibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

final class ReadNoticesV7 {
    private static final String PREF = "library_notice_v7";
    private static final String PREFIX = "library7:";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static Set<String> set(Context c, String name) {
        // Returns a copy, because the stored set must not be modified; callers write their changed
        // copy back.
        return new HashSet<>(prefs(c).getStringSet(name, Collections.emptySet()));
    }

    private static boolean valid(String key) {
        return key != null && key.matches("(?:notice|legacy):[0-9]{1,18}");
    }

    static synchronized void owner(Context c, String actor) {
        if (actor == null || actor.isEmpty()) return;
        String old = prefs(c).getString("owner", "");
        // Resets when the owner changes from another account, or from none while keys were already
        // posted; a first owner on empty state is just recorded.
        if (!old.equals(actor) && (!old.isEmpty() || !set(c, "known").isEmpty())) reset(c);
        prefs(c).edit().putString("owner", actor).apply();
    }

    private static String tag(Context c, String key) {
        // For owner a1, key notice:42 gets the tag library7:a1:notice:42, so notifications of
        // different accounts don't collide.
        return PREFIX + prefs(c).getString("owner", "") + ":" + key;
    }

    static synchronized void post(Context c, String key, Notification.Builder b) {
        if (!valid(key)) return;
        // A key cleared at a lock is never shown again, even when a push repeats it.
        if (set(c, "cleared").contains(key)) return;
        Set<String> known = set(c, "known");
        known.add(key);
        prefs(c).edit().putStringSet("known", known).apply();
        // Not auto-cancelled, so the notification stays until a lock clears it after it is read;
        // reposting the same key updates it without alerting again.
        b.setAutoCancel(false).setOnlyAlertOnce(true);
        c.getSystemService(NotificationManager.class).notify(tag(c, key), key.hashCode() & 0x7fffffff, b.build());
    }

    static synchronized void mark(Context c, String key) {
        if (!valid(key)) return;
        if (set(c, "cleared").contains(key)) return;
        Set<String> known = set(c, "known");
        if (!known.contains(key)) {
            // Adopt an active untagged message-channel notification that uses this key's id.
            for (StatusBarNotification s : c.getSystemService(NotificationManager.class).getActiveNotifications()) {
                String channel = s.getNotification().getChannelId();
                if (s.getTag() == null && s.getId() == (key.hashCode() & 0x7fffffff) && ("vision_messages".equals(channel) || "viit_chat".equals(channel))) {
                    known.add(key);
                    break;
                }
            }
        }
        // Keys neither posted nor adopted are not recorded as read.
        if (!known.contains(key)) return;
        Set<String> read = set(c, "read");
        read.add(key);
        prefs(c).edit().putStringSet("known", known).putStringSet("read", read).apply();
    }

    static synchronized void markJson(Context c, String json) {
        try {
            JSONArray a = new JSONArray(json);
            // Handles at most the first 1000 entries; malformed JSON is ignored.
            for (int i = 0; i < Math.min(1000, a.length()); i++) mark(c, a.optString(i));
        } catch (Exception ignored) {
        }
    }

    static synchronized void markNotices(Context c) {
        for (String key : set(c, "known")) {
            // Passes each known notice: or enquiry: key to mark; legacy: keys are left alone.
            if (key.startsWith("notice:") || key.startsWith("enquiry:")) mark(c, key);
        }
    }

    static synchronized void lock(Context c) {
        Set<String> read = set(c, "read");
        Set<String> cleared = set(c, "cleared");
        NotificationManager m = c.getSystemService(NotificationManager.class);
        for (String key : read) {
            m.cancel(tag(c, key), key.hashCode() & 0x7fffffff);
            // Also cancels untagged message-channel notifications that use the key's id.
            for (StatusBarNotification s : m.getActiveNotifications()) {
                if (s.getTag() == null && s.getId() == (key.hashCode() & 0x7fffffff) && ("vision_messages".equals(s.getNotification().getChannelId()) || "viit_chat".equals(s.getNotification().getChannelId()))) {
                    m.cancel(s.getId());
                }
            }
            cleared.add(key);
        }
        // commit writes synchronously, so the cleared set and pending flag are stored before this
        // returns; read starts empty again.
        prefs(c).edit().putStringSet("cleared", cleared).putStringSet("read", Collections.emptySet()).putBoolean("pending_lock", true).commit();
    }

    static boolean pending(Context c) {
        return prefs(c).getBoolean("pending_lock", false);
    }

    static void unlocked(Context c) {
        prefs(c).edit().putBoolean("pending_lock", false).apply();
    }

    static synchronized void reset(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        for (String key : set(c, "known")) m.cancel(tag(c, key), key.hashCode() & 0x7fffffff);
        // Also removes owner, so the next owner call on this empty state just records the new
        // account.
        prefs(c).edit().clear().commit();
    }
}
