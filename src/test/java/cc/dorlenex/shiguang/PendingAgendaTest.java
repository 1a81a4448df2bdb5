/*
 * Unit tests of PendingAgenda.drain with a fake sender in place of CalendarApi. Each test queues
 * two events and a note for the account "amy", in that order. The fake records "path
 * title-or-text" for every call and answers the event titled "一" with a 422 Failure.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.context;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingAgendaTest {
    private final List<String> posted = new ArrayList<>();

    /**
     * Queue order is one, two, three; drain is expected to post them in this order.
     */
    private PendingAgenda queue() throws Exception {
        PendingAgenda queue = new PendingAgenda(context(), "amy");
        queue.add("event", new JSONObject().put("title", "一"));
        queue.add("note", new JSONObject().put("text", "二"));
        queue.add("event", new JSONObject().put("title", "三"));
        return queue;
    }

    /**
     * Notes have no title, so the record falls back to their text, which gives "notes 二".
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        posted.add(path + " " + body.optString("title", body.optString("text")));
        if (body.optString("title").equals("一")) throw new CalendarApi.Failure(422, "缺少时间");
        return new JSONObject();
    }

    @Test
    public void drainPostsInOrderAndMarksA4xxWithItsIssue() throws Exception {
        PendingAgenda queue = queue();
        // The second argument is asked whether to go on; here it always agrees.
        queue.drain(this::post, () -> true);
        assertEquals(List.of("events 一", "notes 二", "events 三"), posted);
        assertEquals(1, queue.list().size());
        assertEquals("缺少时间", queue.list().get(0).getString("issue"));
        // An entry already marked with an issue is not sent again, so no new call is made and the
        // count stays at 3.
        queue.drain(this::post, () -> true);
        assertEquals(3, posted.size());
    }

    @Test
    public void drainStopsWhenTheSessionChanges() throws Exception {
        PendingAgenda queue = queue();
        // True only until the first post, so exactly one request goes out and every entry stays
        // queued.
        queue.drain(this::post, () -> posted.isEmpty());
        assertEquals(1, posted.size());
        assertEquals(3, queue.list().size());
    }

    @Test
    public void drainKeepsTheQueueOnANetworkFailure() throws Exception {
        PendingAgenda queue = queue();
        // An IOException on the note propagates out of drain; the note is kept unmarked and the
        // entries after it are not touched.
        assertThrows(IOException.class, () -> queue.drain((path, body) -> {
            if (path.equals("notes")) throw new IOException("offline");
            return post(path, body);
        }, () -> true));
        assertEquals(3, queue.list().size());
        assertEquals("note", queue.list().get(1).getString("kind"));
        assertFalse(queue.list().get(1).has("issue"));
    }
}
