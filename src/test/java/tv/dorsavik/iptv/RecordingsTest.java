/*
 * Robolectric tests for recordings: they open the options dialog through DvrUi.options on a
 * RecordingsActivity, then check what DvrStore holds, the alarms on AlarmManager's shadow and what
 * the screen shows. Each test first calls Stand.signIn, which starts the local Xtream server if
 * needed and imports its playlist, so DvrStore.record can pull a stream over loopback. The helpers
 * look views up by their text, and inDialog idles the main looper first so posted dialog work has
 * run.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * Milliseconds, to match System.currentTimeMillis; for example 30 * MIN is 1,800,000.
     */
    static final long MIN = 60000, HOUR = 60 * MIN;

    /**
     * findViewsWithText matches any view whose text contains the value, ignoring case, so an exact
     * match is preferred and the first partial match is the fallback, as for "already ended"
     * inside a longer message; each hit is cast to TextView, and null comes back when nothing
     * matches.
     */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (text.equals(((android.widget.TextView) view).getText().toString())) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Throws a NullPointerException if no dialog has been shown yet, since getLatestDialog then
     * gives null.
     */
    static View inDialog(String text) {
        ShadowLooper.idleMainLooper();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test public void optionsSaveAtOnceAndEditTheSameRecording() throws Exception {
        Context ctx = Stand.signIn();
        // Without this, options sends the user to the exact-alarm settings screen instead of
        // saving, as the second test shows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Activity screen = Robolectric.setupActivity(RecordingsActivity.class);
        long start = System.currentTimeMillis() + HOUR, end = start + 30 * MIN;
        DvrUi.options(screen, "101", "Northwire News", "Morning Desk", start, end);
        ShadowLooper.idleMainLooper();
        List<JSONObject> saved = DvrStore.list(ctx);
        assertEquals(1, saved.size());
        assertEquals("Scheduled", saved.get(0).getString("status"));
        // A fresh save is expected to pad 5 minutes on each side.
        assertEquals(5, saved.get(0).getInt("before"));
        assertEquals(5, saved.get(0).getInt("after"));
        String id = saved.get(0).getString("id");

        // There is no confirm step: each tap in the open dialog is expected to save at once, and
        // "+" lifts the lead time from 5 to 6 minutes.
        inDialog("Daily").performClick();
        inDialog("+").performClick();
        JSONObject edited = DvrStore.get(ctx, id);
        assertTrue(edited.getBoolean("daily"));
        assertEquals(6, edited.getInt("before"));
        // Exactly one alarm means the edit replaced the earlier alarm rather than adding one; it
        // fires at start minus the 6-minute lead.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(start - 6 * MIN, alarms.get(0).triggerAtTime);

        ShadowDialog.getLatestDialog().dismiss();
        // Reopening for the same programme must show the stored recording ("6 min") and reuse its
        // id, not create a second entry.
        DvrUi.options(screen, "101", "Northwire News", "Morning Desk", start, end);
        assertTrue(inDialog("6 min") != null);
        assertEquals(1, DvrStore.list(ctx).size());
        assertEquals(id, DvrStore.list(ctx).get(0).getString("id"));
    }

    @Test public void endedProgrammeOrNoExactAlarmsSaveNothing() throws Exception {
        Context ctx = Stand.signIn();
        Activity screen = Robolectric.setupActivity(RecordingsActivity.class);
        long now = System.currentTimeMillis();
        DvrUi.options(screen, "101", "Northwire News", "Late", now + HOUR, now + 2 * HOUR);
        // The first attempt runs while exact alarms are not allowed, so it is expected to start
        // the system request screen and save nothing.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // This programme ended half an hour ago, so only a message is expected and the store stays
        // empty.
        DvrUi.options(screen, "101", "Northwire News", "Early", now - HOUR, now - 30 * MIN);
        assertTrue(inDialog("already ended") != null);
        assertTrue(DvrStore.list(ctx).isEmpty());
    }

    @Test public void recordsTheStreamUntilEndAndRepeatsADailyOne() throws Exception {
        Context ctx = Stand.signIn();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The start is ten minutes back and the end 1.5 s ahead, so record returns after a short
        // capture.
        long start = System.currentTimeMillis() - 10 * MIN;
        String id = DvrStore.saveOptions(ctx, null, "101", "Northwire News", "News", start, System.currentTimeMillis() + 1500, 0, 0, true, false);
        DvrStore.record(ctx, id);
        JSONObject done = DvrStore.get(ctx, id);
        assertEquals("Done", done.getString("status"));
        // The server sends 188 × 87 = 16,356 bytes per 100 ms, just under 16,384, so this size
        // check needs at least two chunks; byte 0 must be the 0x47 packet sync byte.
        byte[] bytes = Files.readAllBytes(Path.of(done.getString("file")));
        assertTrue(bytes.length > 16 * 1024);
        assertEquals(0x47, bytes[0]);
        // The first list entry is expected to be the next day's occurrence, exactly 24 hours
        // later.
        JSONObject next = DvrStore.list(ctx).get(0);
        assertEquals("Scheduled", next.getString("status"));
        assertEquals(start + 24 * HOUR, next.getLong("start"));

        // Channel "999" is expected to be unknown to the server, whose 404 should leave this
        // recording Failed.
        String missing = DvrStore.saveOptions(ctx, null, "999", "Gone", "None", start, System.currentTimeMillis() + 1500, 0, 0, false, false);
        DvrStore.record(ctx, missing);
        assertEquals("Failed", DvrStore.get(ctx, missing).getString("status"));
    }

    @Test public void watchedRecordingsGoAtOnceOrAfter24Hours() throws Exception {
        Context ctx = Stand.signIn();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            // Subtracting i keeps the three start times a millisecond apart; only Show1 and Show2
            // get the last flag set.
            ids[i] = DvrStore.saveOptions(ctx, null, "101", "Northwire News", "Show" + i, now - HOUR - i, now - 30 * MIN, 5, 5, false, i > 0);
            DvrStore.update(ctx, ids[i], "status", "Done", "file", "");
        }
        // Show0 (flag unset) was watched a minute ago and Show2 (flag set) 25 hours ago; opening
        // the screen is expected to remove both, leaving unwatched Show1.
        DvrStore.update(ctx, ids[0], "watched", now - MIN);
        DvrStore.update(ctx, ids[2], "watched", now - 25 * HOUR);
        Activity screen = Robolectric.setupActivity(RecordingsActivity.class);
        assertNull(DvrStore.get(ctx, ids[0]));
        assertNull(DvrStore.get(ctx, ids[2]));

        // Opening a recording from the list is expected to stamp it as watched now.
        find(screen.getWindow().getDecorView(), "Show1").performClick();
        assertTrue(DvrStore.get(ctx, ids[1]).getLong("watched") >= now);
        // Watched 23 hours ago is still inside 24 hours, so cleanup keeps it.
        DvrStore.update(ctx, ids[1], "watched", now - 23 * HOUR);
        DvrStore.cleanup(ctx);
        assertEquals(1, DvrStore.list(ctx).size());

        // The row's Delete opens a confirm dialog whose own Delete removes it; after that the
        // empty-list text must appear.
        find(screen.getWindow().getDecorView(), "Delete").performClick();
        inDialog("Delete").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DvrStore.list(ctx).isEmpty());
        assertTrue(find(screen.getWindow().getDecorView(), "No recordings yet") != null);
    }
}
