/*
 * Checks the quick-note path that starts from the day widget's QUICK intent. A note typed into the
 * dialog is queued with kind "note". AgendaJob then posts it, and the server turns "00:00-23:59
 * 写周报" into an event for today that the widget shows as in progress. A note with no time is
 * refused with a 422, and it stays in the queue marked with the server's message.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {
    @After
    public void destroy() {
        destroyLaunched();
    }

    @Test
    public void quickNoteBecomesAnEventOnTheWidgetOrEndsWithItsIssue() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        int widget = shadowOf(widgets).createWidget(DayWidget.class, R.layout.day_widget);
        Intent quick = new Intent(context(), CalendarActivity.class).setAction(DayWidget.QUICK);
        CalendarActivity activity = (CalendarActivity) launch(quick, account());
        answer("00:00-23:59 写周报", "保存");
        PendingAgenda queue = new PendingAgenda(activity, new Session(activity).account());
        assertEquals("note", queue.list().get(0).getString("kind"));
        runJob();
        assertTrue(queue.list().isEmpty());
        TextView events = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_events);
        assertEquals("进行中  写周报", events.getText().toString());

        // Delivers the intent to the same running activity, as a second tap on the widget would.
        activity.onNewIntent(quick);
        answer("买牛奶", "保存");
        runJob();
        List<JSONObject> left = queue.list();
        // The refused note is the only entry left, because the first note was sent and removed.
        assertEquals("速记里没有时间，例如：明天 15:00 开会", left.get(0).getString("issue"));
    }
}
