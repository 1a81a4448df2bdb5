/*
 * Drives a home-screen day widget and appointment reminder notifications from one recomputing
 * pass. update reads the cached events for the signed-in account, overlays queued local edits
 * through reminderRows, renders up to four lines of today's remaining schedule, posts any
 * reminders that have come due, and arms a single alarm for the earliest next change. That alarm
 * and the snooze action from a notification both come back through onReceive, which records snooze
 * times and reruns update. Sent reminder keys, snooze times, the owner hash and the sync window
 * all live in the shared "agenda" preferences, keyed by reminderKey, so that key format must stay
 * stable between passes.
 */
package cc.dorlenex.shiguang;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DayWidget extends AppWidgetProvider {
    /**
     * Every piece of widget and reminder state is kept in this one preferences file, which clear
     * wipes wholesale.
     */
    static SharedPreferences cache(Context c) {
        return c.getSharedPreferences("agenda", Context.MODE_PRIVATE);
    }

    static String owner(String token) {
        // A name-based UUID is deterministic, so one token always yields the same owner id; it
        // is compared with the stored "owner" entry and used in notification tags and reminder
        // URIs.
        return UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void clear(Context c) {
        // update runs last so the widget redraws from the emptied cache; with no stored owner
        // left, a still-logged-in session shows the unsynced text.
        c.getSystemService(NotificationManager.class).cancelAll();
        cache(c).edit().clear().apply();
        AgendaJob.stop(c);
        update(c);
    }

    private static PendingIntent alarm(Context c) {
        // A fixed request code and action make every call return the same PendingIntent, so
        // update's cancel-then-set replaces the single pending tick instead of stacking alarms.
        return PendingIntent.getBroadcast(c, 0, new Intent(c, DayWidget.class).setAction(TICK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static final String TICK = "cc.dorlenex.shiguang.TICK";
    static final String VIEW_EVENT = "cc.dorlenex.shiguang.REMINDER";
    static final String JOIN_EVENT = "cc.dorlenex.shiguang.REMINDER.JOIN";
    static final String LATER = "cc.dorlenex.shiguang.REMINDER.LATER";
    static final String QUICK = "cc.dorlenex.shiguang.QUICK_ADD";

    private static PendingIntent launch(Context c, boolean quick) {
        Intent i = new Intent(c, CalendarActivity.class).setAction(quick ? QUICK : "cc.dorlenex.shiguang.TODAY");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Separate request codes 1 and 2 keep the two launch intents apart; otherwise
        // FLAG_UPDATE_CURRENT would let one overwrite the other's action.
        return PendingIntent.getActivity(c, quick ? 2 : 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cached rows are used only when the cache belongs to this account; queued local event actions
     * are then laid over them by id, with done ones removed. LinkedHashMap keeps cached rows in
     * their order and appends new local ones.
     */
    static JSONArray reminderRows(Context c, String token) throws JSONException {
        SharedPreferences p = cache(c);
        boolean current = owner(token).equals(p.getString("owner", ""));
        JSONArray base = new JSONArray(current
                ? LocalVault.read(p, "events", "widget:" + owner(token), "[]") : "[]");
        return overlay(c, token, base);
    }

    /**
     * Lays the queued event actions over base rows by id, as reminderRows and the week board show
     * them.
     */
    static JSONArray overlay(Context c, String token, JSONArray base) throws JSONException {
        Map<Long, JSONObject> merged = new LinkedHashMap<>();
        for (int i = 0; i < base.length(); i++) {
            JSONObject row = base.getJSONObject(i);
            merged.put(row.getLong("id"), row);
        }
        String localAccount = new Session(c).account();
        // Queued actions are read for the locally stored session account, and only when both it
        // and the given token are non-empty.
        if (!token.isEmpty() && !localAccount.isEmpty()) {
            for (JSONObject action : new PendingAgenda(c, localAccount).list()) {
                // Actions flagged with "issue", and any kind other than "event", are left out.
                if (action.has("issue") || !"event".equals(action.optString("kind"))) continue;
                JSONObject body = action.getJSONObject("body");
                long id = body.optLong("id");
                if (id == 0) {
                    // Entries without a server id get a negative id derived from their key
                    String old = action.getString("key");
                    // The first 15 hex digits (at most 60 bits) are negated and reduced by one, so
                    // the id is always -1 or lower and never meets zero or a server id; a key
                    // starting "00000000000000a" gives 10, then -11. Storing the key as origin
                    // keeps reminderKey stable once a server id arrives.
                    id = -Long.parseLong(old.substring(0, 15), 16) - 1;
                    body.put("origin", old).put("id", id);
                }
                // An edit replacing a cached row inherits that row's origin, so its reminderKey,
                // and with it the sent and snooze state, stays the same.
                if (merged.containsKey(id) && !body.has("origin"))
                    body.put("origin", merged.get(id).optString("origin"));
                if (body.optBoolean("done")) merged.remove(id);
                else merged.put(id, body);
            }
        }
        return new JSONArray(merged.values());
    }

    static String reminderKey(JSONObject event) {
        // The key joins identity with date, start and offset, so moving an event or changing its
        // offset gives a new key and a fresh reminder; id 42 at 09:30 with offset 15 gives "42/" +
        // date + "/09:30/15".
        String origin = event.optString("origin");
        return (origin.isEmpty() ? Long.toString(event.optLong("id")) : origin) + "/"
                + event.optString("date") + "/" + event.optString("start") + "/"
                + event.optInt("reminder");
    }

    static boolean allowed(Context c) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        // Re-creating an existing channel keeps the user's importance setting, so the lookup below
        // finds the channel and reads the user's choice.
        n.createNotificationChannel(new NotificationChannel("appointments", "日程提醒",
                NotificationManager.IMPORTANCE_HIGH));
        return n.areNotificationsEnabled() && n.getNotificationChannel("appointments")
                .getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * next starts at the coming midnight and is pulled earlier by each upcoming start, end, snooze
     * time or reminder time, so the alarm wakes at the first moment the widget text or a
     * notification must change.
     */
    static void update(Context c) {
        SharedPreferences p = cache(c);
        String token = new Session(c).load();
        boolean loggedIn = !token.isEmpty();
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = today.plusDays(1).atStartOfDay();
        List<String> allDayToday = new ArrayList<>();
        Map<String, List<String>> timedToday = new TreeMap<>();
        // The set from getStringSet is copied because the returned instance must not be modified.
        Set<String> sent = new HashSet<>(p.getStringSet("sent", Collections.emptySet()));
        Set<String> active = new HashSet<>();
        List<JSONObject> due = new ArrayList<>();
        // Reminders need both the in-app switch in the "device" preferences and system permission.
        boolean reminders = c.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("notify", false)
                && allowed(c);
        boolean synced = false;
        if (loggedIn) {
            try {
                LocalDate from = LocalDate.parse(p.getString("from", today.toString()));
                // Synced holds only for the cache owner and from the "from" day through seven days
                // after it; with "from" on day D, day D+7 is still synced and D+8 is not.
                synced = owner(token).equals(p.getString("owner", "")) && !today.isBefore(from)
                        && !today.isAfter(from.plusDays(7));
                JSONArray events = reminderRows(c, token);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    LocalDate day = LocalDate.parse(e.getString("date"));
                    String startText = e.optString("start");
                    String endText = e.optString("end");
                    String title = e.getString("title");
                    // Rows without a start time are all-day: listed only on their own date, and
                    // kept out of reminders, snoozes and alarm timing.
                    if (startText.isEmpty()) {
                        if (today.equals(day)) allDayToday.add("全天  " + title);
                        continue;
                    }
                    LocalDateTime start = day.atTime(LocalTime.parse(startText));
                    LocalDateTime finish = endText.isEmpty() ? start : day.atTime(LocalTime.parse(endText));
                    // Only today's timed events that have not yet ended are listed, labelled with
                    // their start time until they begin and with the in-progress text afterwards.
                    // The TreeMap groups them by start text, which sorts chronologically because
                    // LocalTime.parse above requires two-digit hours.
                    if (today.equals(day) && finish.isAfter(now)) {
                        String label = now.isBefore(start) ? startText : "进行中";
                        timedToday.computeIfAbsent(startText, ignored -> new ArrayList<>())
                                .add(label + "  " + title);
                        // Both start and finish pull next earlier, so the widget refreshes when an
                        // event begins and again when it ends.
                        if (start.isAfter(now) && start.isBefore(next)) next = start;
                        if (finish.isBefore(next)) next = finish;
                    }
                    // Snoozes are checked before the start-time filter below, so a snoozed
                    // reminder still fires after its event has begun. A due snooze is removed as
                    // it fires, so it fires once.
                    String laterKey = "later-" + reminderKey(e);
                    long later = p.getLong(laterKey, 0);
                    if (reminders && later > 0) {
                        LocalDateTime laterAt = LocalDateTime.ofInstant(
                                Instant.ofEpochMilli(later), ZoneId.systemDefault());
                        if (!laterAt.isAfter(now)) {
                            due.add(e);
                            p.edit().remove(laterKey).apply();
                        } else if (laterAt.isBefore(next)) next = laterAt;
                    }
                    int offset = e.optInt("reminder");
                    // Only future events with a positive offset get a regular reminder; all others
                    // stay out of active, so their sent keys are pruned below.
                    if (!reminders || offset <= 0 || !start.isAfter(now)) continue;
                    String key = reminderKey(e);
                    active.add(key);
                    LocalDateTime callAt = start.minusMinutes(offset);
                    // A future call time only moves next; a past one fires once, and sent blocks
                    // repeats. With start 10:00 and offset 15, callAt is 09:45: a 09:50 pass fires
                    // it and records the key, and a 09:55 pass skips it.
                    if (callAt.isAfter(now)) {
                        if (callAt.isBefore(next)) next = callAt;
                    } else if (!sent.contains(key)) {
                        due.add(e);
                        sent.add(key);
                    }
                }
            } catch (Exception ignored) {
                // An unreadable cache is shown as not yet synced
                synced = false;
            }
        }
        // Keeping only keys still active stops sent from growing; keys for started events or
        // dropped reminders fall away.
        sent.retainAll(active);
        p.edit().putStringSet("sent", sent).apply();
        for (JSONObject event : due) notifyEvent(c, owner(token), event);
        List<String> reminderLines = new ArrayList<>();
        // Timed lines come first in start order, then all-day lines; only the first four are
        // shown.
        for (List<String> group : timedToday.values()) reminderLines.addAll(group);
        reminderLines.addAll(allDayToday);
        // Precedence: logged-out prompt, then unsynced prompt, then the empty-day message, then
        // the list.
        String text = !loggedIn ? "登录后查看今日日程"
                : !synced ? "等待同步，点此打开日历"
                : reminderLines.isEmpty() ? "今天剩余时间没有安排"
                : TextUtils.join("\n", reminderLines.subList(0, Math.min(4, reminderLines.size())));
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        int[] widgets = manager.getAppWidgetIds(new ComponentName(c, DayWidget.class));
        if (widgets.length > 0) {
            // Layout and view ids are looked up by name at run time; getIdentifier returns 0 for a
            // missing name.
            RemoteViews views = new RemoteViews(c.getPackageName(), id(c, "layout", "day_widget"));
            views.setTextViewText(id(c, "id", "widget_day"), today.getMonthValue() + "月"
                    + today.getDayOfMonth() + "日 · 今日余下安排");
            views.setTextViewText(id(c, "id", "widget_events"), text);
            views.setOnClickPendingIntent(id(c, "id", "widget_root"), launch(c, false));
            views.setOnClickPendingIntent(id(c, "id", "widget_add"), launch(c, true));
            manager.updateAppWidget(widgets, views);
        }
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        PendingIntent alarm = alarm(c);
        // Cancelling first keeps at most one tick pending; none is set when logged out or when
        // neither reminders nor widgets need one.
        alarms.cancel(alarm);
        if (loggedIn && (reminders || widgets.length > 0)) {
            long at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // On API 31 and later, without the exact-alarm permission, the inexact call is used
            // and may be delivered late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms())
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
            else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm);
        }
    }

    private static int id(Context c, String type, String name) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /**
     * Assembles a status dialog from the same sources update uses, then searches the merged rows
     * for the earliest future reminder time among rows with a non-zero offset. A row that fails to
     * parse ends the scan through the catch, leaving the earliest time found so far.
     */
    static void diagnostics(Activity c) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel("appointments", "日程提醒",
                NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel channel = n.getNotificationChannel("appointments");
        boolean channelAllowed = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        boolean allowed = n.areNotificationsEnabled() && channelAllowed;
        boolean localReminders = c.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean("notify", false);
        long syncedAt = cache(c).getLong("syncedAt", 0);
        LocalDateTime due = null;
        String title = "";
        try {
            JSONArray events = reminderRows(c, new Session(c).load());
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                int offset = e.optInt("reminder");
                if (offset == 0) continue;
                LocalDateTime start = LocalDate.parse(e.getString("date"))
                        .atTime(LocalTime.parse(e.getString("start")));
                LocalDateTime callAt = start.minusMinutes(offset);
                if (callAt.isAfter(LocalDateTime.now()) && (due == null || callAt.isBefore(due))) {
                    due = callAt;
                    title = e.optString("title");
                }
            }
        } catch (Exception ignored) {}
        boolean exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
        String next = due == null ? "暂无" : due.toString().replace('T', ' ') + " " + title;
        String message = "日历提醒：" + (localReminders ? "开启" : "关闭")
                + "\u3000系统通知：" + (n.areNotificationsEnabled() ? "允许" : "关闭")
                + "\u3000提醒通道：" + (channelAllowed ? "允许" : "关闭")
                + "\n闹钟：" + (exactAlarm ? "精确" : "近似")
                + "\n提醒缓存最近同步："
                + (syncedAt == 0 ? "尚未同步"
                : new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(syncedAt)))
                + "\n未来七天下一条：" + next;
        new AlertDialog.Builder(c).setTitle("提醒自检").setMessage(message
                + "\n\n请为定时日程选择提前 5、15 或 30 分钟提醒。未解析的离线速记需联网后才能安排提醒。")
                .setNeutralButton("系统通知设置", (dialog, which) -> {
                    // The channel settings page opens only when app notifications are on but the
                    // channel is off; otherwise the app-level page opens. Both extras are attached
                    // either way.
                    Intent settings = new Intent(n.areNotificationsEnabled() && !channelAllowed
                            ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                            : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    settings.putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "appointments");
                    try {
                        c.startActivity(settings);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(c, "请在系统设置中打开时屿日历的通知权限",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .setPositiveButton("发送测试提醒", (dialog, which) -> {
                    // Uses the permission state read when the dialog was built, not at tap time.
                    if (allowed) notifyDue(c, Collections.singletonList("这是一条测试通知"));
                    else Toast.makeText(c, "请先在系统设置允许日历通知", Toast.LENGTH_LONG).show();
                }).show();
    }

    /**
     * The first line is the collapsed text and all lines form the expanded text; the id comes from
     * the current second, so each call posts a separate notification unless two land in the same
     * second.
     */
    private static void notifyDue(Context c, List<String> lines) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel("appointments", "日程提醒",
                NotificationManager.IMPORTANCE_HIGH));
        if (!n.areNotificationsEnabled()) return;
        Notification.Builder builder = new Notification.Builder(c, "appointments")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("时屿日历 · 日程提醒")
                .setContentText(lines.get(0))
                .setStyle(new Notification.BigTextStyle().bigText(TextUtils.join("\n", lines)))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(launch(c, false));
        n.notify((int) (System.currentTimeMillis() / 1000), builder.build());
    }

    /**
     * The data URI carries owner and event id, so intents with request code 0 stay distinct per
     * event and FLAG_UPDATE_CURRENT refreshes only that event's extras. Snooze goes as a broadcast
     * back to this provider; view and join open the activity.
     */
    private static PendingIntent eventAction(Context c, String action, String owner, long eventId) {
        boolean later = LATER.equals(action);
        Intent i = new Intent(c, later ? DayWidget.class : CalendarActivity.class).setAction(action);
        i.setData(new Uri.Builder().scheme("shiguang").authority("reminder")
                .appendPath(owner).appendPath(Long.toString(eventId)).build());
        i.putExtra("owner", owner).putExtra("eventId", eventId);
        if (later) return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Resolves an event only for an owner matching the current token's hash or the cache owner.
     * When logged out it reads the raw cache under the stored owner; otherwise it uses the merged
     * rows. Returns null when nothing matches or the JSON fails to parse.
     */
    static JSONObject cachedEvent(Context c, String owner, long id) {
        SharedPreferences p = cache(c);
        String token = new Session(c).load();
        if (!owner.equals(owner(token)) && !owner.equals(p.getString("owner", ""))) return null;
        try {
            JSONArray events = token.isEmpty() ? new JSONArray(
                    LocalVault.read(p, "events", "widget:" + p.getString("owner", ""), "[]"))
                    : reminderRows(c, token);
            for (int i = 0; i < events.length(); i++)
                if (events.getJSONObject(i).optLong("id") == id) return events.getJSONObject(i);
        } catch (JSONException ignored) {}
        return null;
    }

    private static void notifyEvent(Context c, String owner, JSONObject event) {
        long id = event.optLong("id");
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel("appointments", "日程提醒",
                NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder b = new Notification.Builder(c, "appointments")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(event.optString("start") + "  " + event.optString("title"))
                .setContentText("查看日程").setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(eventAction(c, VIEW_EVENT, owner, id));
        // The join action appears only when the event carries a meeting URL or number.
        if (!event.optString("meetingUrl").isEmpty() || !event.optString("meetingNumber").isEmpty())
            b.addAction(new Notification.Action.Builder(null, "加入会议",
                    eventAction(c, JOIN_EVENT, owner, id)).build());
        b.addAction(new Notification.Action.Builder(null, "10 分钟后提醒",
                eventAction(c, LATER, owner, id)).build());
        // Tag owner/id with id 1 keeps one notification per event, so a repeat replaces it, and
        // onReceive can cancel it by the same pair.
        n.notify(owner + "/" + id, 1, b.build());
    }

    @Override
    public void onReceive(Context c, Intent i) {
        if (LATER.equals(i.getAction())) {
            String owner = i.getStringExtra("owner");
            long id = i.getLongExtra("eventId", 0);
            // A snooze counts only for the current account and an event that still resolves; 10 ×
            // 60,000 ms puts it 600,000 ms ahead, and the update below turns it into an alarm
            // candidate.
            if (owner(new Session(c).load()).equals(owner) && cachedEvent(c, owner, id) != null) {
                cache(c).edit().putLong("later-" + reminderKey(cachedEvent(c, owner, id)),
                        System.currentTimeMillis() + 10 * 60_000L).apply();
                c.getSystemService(NotificationManager.class).cancel(owner + "/" + id, 1);
                update(c);
            }
            // Returning here keeps snooze broadcasts away from the widget dispatch and from
            // triggering a sync.
            return;
        }
        super.onReceive(c, i);
        update(c);
        // Every other broadcast redraws the widget; a sync starts only when logged in and the
        // broadcast is not the tick, so periodic ticks never sync.
        if (!TICK.equals(i.getAction()) && !new Session(c).load().isEmpty()) AgendaJob.sync(c);
    }
}
