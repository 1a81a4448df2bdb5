/*
 * Tests of creating and editing events by touch on the week board, run under Robolectric against
 * the in-memory calendar server. Each test signs in a fresh account, then `press` draws the board
 * and sends a synthetic down, move and up at minute offsets in today's column. Edits first land in
 * the account's PendingAgenda queue, which `queued` reads back. `runJob` then sends the queue, and
 * the result is checked against the server. The @After hook destroys every launched activity so
 * that late replies cannot reach a finished test.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * ISO yyyy-MM-dd text, compared with the date fields of queued bodies and with the server's
     * query range.
     */
    private static final String TODAY = LocalDate.now().toString();

    @After
    public void destroy() {
        destroyLaunched();
    }

    /**
     * Walks the whole view tree and returns the first WeekBoard it meets, failing the test when
     * the window has none.
     */
    private static WeekBoard board(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof WeekBoard) return (WeekBoard) view;
        throw new AssertionError("no board");
    }

    /** Draws the board, then presses today's column at one minute and lets go at another. */
    private static void press(Activity activity, int minute, int release, boolean hold) {
        WeekBoard board = board(activity);
        // The board is drawn once into an off-screen bitmap of its own size, as a real frame would
        // be, before any touch arrives.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float density = activity.getResources().getDisplayMetrics().density;
        // Assumes a 30dp left gutter and seven equal day columns, centred by the -0.5; on a
        // 1030px-wide board at density 1, Wednesday (value 3) gives 30 + 2.5 * 1000 / 7 ≈ 387.
        float x = 30 * density + (LocalDate.now().getDayOfWeek().getValue() - .5F) * (board.getWidth() - 30 * density) / 7;
        long time = SystemClock.uptimeMillis();
        // 50dp per hour plus 2px to land just inside the minute: 540 (09:00) at density 1 gives
        // 540 * 50 / 60 + 2 = 452.
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, minute * 50 * density / 60 + 2, 0));
        // Idling past the long-press timeout fires the long press before the move, so the gesture
        // drags or opens a menu; without it the down and up count as a tap.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, release * 50 * density / 60 + 2, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, release * 50 * density / 60 + 2, 0));
        // Runs whatever the up event posted, such as dialogs or queue writes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<JSONObject> queued(Activity activity) throws Exception {
        return new PendingAgenda(activity, new Session(activity).account()).list();
    }

    @Test
    public void newEventIsQueuedEditedInPlaceAndSentByAgendaJob() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        // A long press at 09:00 released at 10:00 opens the new-event dialog; saving with an empty
        // title is refused with a toast and queues nothing.
        press(activity, 540, 600, true);
        answer("", "保存");
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertTrue(queued(activity).isEmpty());

        press(activity, 540, 600, true);
        // Picks item 2 in the list dialog the long press opened; the saved body then carries
        // reminder 15.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        answer("站会", "保存");
        JSONObject body = queued(activity).get(0).getJSONObject("body");
        assertEquals(List.of("站会", TODAY, "09:00", "10:15", 15), List.of(body.get("title"), body.get("date"), body.get("start"), body.get("end"), body.get("reminder")));
        // The new event is shown before any server reply, under a negative local id.
        assertTrue(StartTest.shown(activity).get(0).getLong("id") < 0);

        // Dragging from 09:30 to 10:30 shifts the event by 60 minutes, so 09:00 becomes 10:00.
        press(activity, 570, 630, true);
        assertEquals(1, queued(activity).size());
        assertEquals("10:00", queued(activity).get(0).getJSONObject("body").getString("start"));
        // The move rewrites the queued create in place: still one entry, and still no server id.
        assertFalse(queued(activity).get(0).getJSONObject("body").has("id"));

        // Draining sends the create; the stored event keeps its 75-minute length, 10:00 to 11:15.
        runJob();
        assertTrue(queued(activity).isEmpty());
        JSONArray saved = CalendarApi.call("GET", "events?start=" + TODAY + "&end=" + TODAY, null, new Session(activity).load()).getJSONArray("events");
        assertEquals("10:00", saved.getJSONObject(0).getString("start"));
        assertEquals("11:15", saved.getJSONObject(0).getString("end"));
    }

    @Test
    public void tapOpensDetailsAndLongPressesMoveRemindAndMarkDone() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        // Created straight on the server, so this event has a real positive id, unlike the queued
        // one above.
        long id = post("events", new JSONObject().put("title", "评审").put("date", TODAY).put("start", "09:00").put("end", "10:00")
            .put("meetingUrl", "https://meet.example/r")).getLong("id");
        find(activity, "本周").performClick();
        until(() -> StartTest.shown(activity).size() == 1);

        // A tap at 09:30 inside the 09:00 to 10:00 event opens its details rather than a menu.
        press(activity, 570, 570, false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("会议链接：https://meet.example/r"));
        answer(null, "加入会议");
        assertEquals("https://meet.example/r", shadowOf(activity).getNextStartedActivity().getDataString());

        // Dragging an event that exists on the server queues an update that carries its id and
        // both moved times.
        press(activity, 570, 630, true);
        JSONObject moved = queued(activity).get(0).getJSONObject("body");
        assertEquals(List.of(id, "10:00", "11:00"), List.of(moved.getLong("id"), moved.get("start"), moved.get("end")));
        assertEquals("10:00", StartTest.shown(activity).get(0).getString("start"));

        // A long press with no movement at 10:30, inside the moved event, opens its menu; item 1
        // and then item 3 of the next list set reminder 30, queued as a second entry.
        press(activity, 630, 630, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(30, queued(activity).get(1).getJSONObject("body").getInt("reminder"));
        press(activity, 630, 630, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(queued(activity).get(2).getJSONObject("body").getBoolean("done"));
        // Marking it done queues a third entry and drops the event from the board's list.
        assertTrue(StartTest.shown(activity).isEmpty());
    }
}
