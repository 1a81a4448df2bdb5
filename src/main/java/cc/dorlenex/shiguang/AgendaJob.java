/*
 * Runs background agenda sync through JobScheduler: a persisted 15-minute periodic job, plus a
 * one-off job on every sync call, both needing a network. Each run works on a single worker
 * thread: it first drains queued changes through PendingAgenda by posting them to the API, then
 * fetches the next seven days and cuts each undone event down to reminder fields. The main thread
 * then replaces the widget cache in DayWidget's preferences and refreshes the widget, only if the
 * session token is still the one the run started with. The token is checked again at each stage,
 * so a sign-out or account switch during a run discards its results.
 */
package cc.dorlenex.shiguang;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AgendaJob extends JobService {
    /**
     * The two ids let stop cancel both jobs and let the failure path tell the one-off run from the
     * periodic one.
     */
    private static final int PERIODIC = 18001;
    private static final int NOW = 18002;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    static void sync(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName service = new ComponentName(context, AgendaJob.class);
        // The periodic job is scheduled only when none is pending, so repeated sync calls keep its
        // period; the one-off job is scheduled every time and replaces a pending job with the same
        // id.
        if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(new JobInfo.Builder(PERIODIC, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000).setPersisted(true).build());
        }
        scheduler.schedule(new JobInfo.Builder(NOW, service)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    static void stop(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(NOW);
        scheduler.cancel(PERIODIC);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        String token = new Session(this).load();
        // With no stored token there is nothing to sync; returning false tells the system the job
        // is already finished.
        if (token.isEmpty()) return false;
        worker.execute(() -> {
            try {
                String user = new Session(this).account();
                // The token is checked again on the worker, so a sign-out after the job started
                // skips the upload.
                if (!user.isEmpty() && token.equals(new Session(this).load())) {
                    new PendingAgenda(this, user).drain(
                        (path, body) -> CalendarApi.call("POST", path, body, token),
                        () -> token.equals(new Session(this).load()));
                }
                LocalDate start = LocalDate.now();
                // The window runs from today to seven days later, both passed as yyyy-MM-dd.
                JSONObject response = CalendarApi.call("GET", "events?start=" + start + "&end=" + start.plusDays(7), null, token);
                JSONArray fetched = response.getJSONArray("events");
                long revision = response.getLong("revision");
                JSONArray reminders = new JSONArray();
                for (int index = 0; index < fetched.length(); index++) {
                    JSONObject event = fetched.getJSONObject(index);
                    if (event.optBoolean("done")) continue;
                    JSONObject reminder = new JSONObject();
                    // Only these fields reach the widget cache; other event fields are dropped.
                    for (String field : new String[]{"id", "origin", "title", "date", "start", "end", "reminder", "meetingUrl", "meetingNumber"}) {
                        if (event.has(field)) reminder.put(field, event.get(field));
                    }
                    reminders.put(reminder);
                }
                main.post(() -> {
                    SharedPreferences cache = DayWidget.cache(this);
                    boolean sameOwner = DayWidget.owner(token).equals(cache.getString("owner", ""));
                    // A result is applied only if the token is unchanged, the date has not rolled
                    // over, and either the owner changed or the revision is not older: with cached
                    // revision 12 for the same owner, 11 is discarded while 12 or 13 replaces it;
                    // an empty cache defaults to -1, so any revision wins.
                    if (token.equals(new Session(this).load()) && start.equals(LocalDate.now())
                            && (!sameOwner || revision >= cache.getLong("revision", -1))) {
                        cache.edit().putLong("syncedAt", System.currentTimeMillis()).putLong("revision", revision)
                            .putString("owner", DayWidget.owner(token))
                            .putString("events", LocalVault.seal("widget:" + DayWidget.owner(token), reminders.toString()))
                            .putString("from", start.toString()).apply();
                        DayWidget.update(this);
                    }
                    // The job is finished without a retry even when the result was discarded.
                    jobFinished(parameters, false);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    boolean unauthorized = exception instanceof CalendarApi.Failure
                        && ((CalendarApi.Failure) exception).status == 401;
                    // A 401 clears the widget only if the failing token is still current, so data
                    // from a newer login is kept.
                    if (unauthorized && token.equals(new Session(this).load())) DayWidget.clear(this);
                    // Only the one-off job is retried, and never after an authorization failure.
                    jobFinished(parameters, !unauthorized && parameters.getJobId() == NOW);
                });
            }
        });
        // true keeps the job open while the worker runs; jobFinished is called later from the main
        // thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to reschedule a job stopped early; the worker is not
        // interrupted here.
        return true;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a run still in progress when the service is destroyed.
        worker.shutdownNow();
        super.onDestroy();
    }
}
