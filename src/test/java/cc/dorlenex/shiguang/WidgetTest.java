/*
 * Tests of the day widget, due-reminder notifications, the widget's view and join intents, and the
 * reminder switch. `widgetText` reads the events line of the widget's current RemoteViews.
 * `broadcast` sends an explicit APPWIDGET_UPDATE to DayWidget and idles the main looper.
 * AgendaJob, run through `runJob`, loads the server's events and refreshes the widget, posts due
 * reminders and reacts to a 401. Reminder and snooze state sits in DayWidget's shared preferences
 * cache, and the tests reach into it directly.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context());

    @After
    public void destroy() {
        destroyLaunched();
    }

    private String widgetText(int widget) {
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_events)).getText().toString();
    }

    /**
     * Explicit component, so only DayWidget receives the update; idling runs its onUpdate before
     * the text is read.
     */
    private static void broadcast() {
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context(), DayWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        return shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void widgetShowsTodayAfterAgendaJobAndClearsOn401() throws Exception {
        int widget = shadowOf(widgets).createWidget(DayWidget.class, R.layout.day_widget);
        // With no session the widget asks for a sign-in.
        broadcast();
        assertEquals("登录后查看今日日程", widgetText(widget));
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        // Signed in but not yet synced, it asks the user to open the calendar.
        broadcast();
        assertEquals("等待同步，点此打开日历", widgetText(widget));
        // A 00:00 to 23:59 event today is in progress at any moment the test runs.
        post("events", new JSONObject().put("title", "复盘").put("date", LocalDate.now().toString()).put("start", "00:00").put("end", "23:59"));
        runJob();
        assertEquals("进行中  复盘", widgetText(widget));
        // An unknown token makes the job's request fail with a 401, after which the widget falls
        // back to its waiting text.
        new Session(activity).save(new Session(activity).account(), "stale");
        runJob();
        assertEquals("等待同步，点此打开日历", widgetText(widget));
    }

    @Test
    public void dueReminderNotifiesAndItsSnoozeComesBack() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        // Reminders are posted only with this device flag on, which the switch in the last test
        // sets.
        activity.getSharedPreferences("device", 0).edit().putBoolean("notify", true).apply();
        // Truncated to whole minutes so toString gives HH:mm, the only time form the server
        // accepts: 14:03:27 becomes 14:13 and "14:13".
        LocalDateTime start = LocalDateTime.now().plusMinutes(10).truncatedTo(ChronoUnit.MINUTES);
        // A 15-minute reminder on an event 10 minutes away is already due, so the next job run
        // posts it.
        post("events", new JSONObject().put("title", "面试").put("date", start.toLocalDate().toString())
            .put("start", start.toLocalTime().toString()).put("reminder", 15).put("meetingNumber", "123 456"));
        runJob();
        Notification shown = notifications().get(0);
        assertEquals("查看日程", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("加入会议", shown.actions[0].title);
        assertEquals("10 分钟后提醒", shown.actions[1].title);

        // Snooze dismisses the notification and schedules an alarm.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        long tick = alarms.peekNextScheduledAlarm().triggerAtTime;
        // Ten minutes, 600 s, from a moment just before this check, so at most 600 s ahead and,
        // allowing for test time, more than 500 s.
        assertTrue(tick <= System.currentTimeMillis() + 600_000 && tick > System.currentTimeMillis() + 500_000);

        SharedPreferences cache = DayWidget.cache(context());
        // Keys starting with "later-" hold snooze times; moving them into the past makes the alarm
        // below find the reminder due again.
        for (String key : cache.getAll().keySet()) if (key.startsWith("later-")) cache.edit().putLong(key, System.currentTimeMillis() - 1).apply();
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void viewAndJoinIntentsOpenTheirEvent() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        LocalDate day = LocalDate.now().plusDays(3);
        long id = post("events", new JSONObject().put("title", "体检").put("date", day.toString()).put("start", "08:00")
            .put("meetingNumber", "987")).getLong("id");
        runJob();
        // The owner extra comes from DayWidget.owner over the saved session, and the activity
        // compares it with its own session.
        Intent view = new Intent(context(), CalendarActivity.class).setAction(DayWidget.VIEW_EVENT)
            .putExtra("owner", DayWidget.owner(new Session(activity).load())).putExtra("eventId", id);
        Activity opened = launch(view, null);
        // The event is three days ahead, so the activity jumps to the Monday of that week and
        // opens its details.
        assertEquals(day.with(DayOfWeek.MONDAY), ReflectionHelpers.getField(opened, "monday"));
        assertEquals("体检", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // JOIN_EVENT on an event with a meeting number shows the number instead of opening a link.
        launch(new Intent(view).setAction(DayWidget.JOIN_EVENT), null);
        assertEquals("会议号：987", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An id that the synced events do not contain ends in a toast.
        launch(new Intent(view).putExtra("eventId", id + 1), null);
        assertEquals("这条日程已不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderSwitchSetsTheFlagAndAsksForNotifications() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        // Menu item 1 toggles the notify flag; turning it on asks for POST_NOTIFICATIONS.
        shadowOf(activity).clickMenuItem(1);
        assertTrue(activity.getSharedPreferences("device", 0).getBoolean("notify", false));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clickMenuItem(2);
        // Menu item 2 shows a status message that starts with the reminder state.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("日历提醒：开启"));
        shadowOf(activity).clickMenuItem(1);
        assertFalse(activity.getSharedPreferences("device", 0).getBoolean("notify", false));
    }
}
