/*
 * Test helpers: the stand-in server, the main looper run until a condition holds, views found by
 * their text, the app signed in through its own form, and AgendaJob run as JobScheduler would.
 */
package cc.dorlenex.shiguang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.CalendarServer;

final class Harness {
    private static final List<ActivityController<CalendarActivity>> launched = new ArrayList<>();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    /** The view showing this text or hint, or null. */
    static TextView find(View root, String text) {
        for (View view : views(root))
            if (view instanceof TextView && (text.contentEquals(((TextView) view).getText()) || text.contentEquals(String.valueOf(((TextView) view).getHint()))))
                return (TextView) view;
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Launches the activity with this intent, signing in a new account through the form if asked. */
    static Activity launch(Intent intent, String account) throws Exception {
        CalendarServer.start();
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        launched.add(controller);
        Activity activity = controller.get();
        if (account != null) {
            find(activity, "账号").setText(account);
            find(activity, "密码").setText("secret");
            find(activity, "登录").performClick();
            until(() -> !new Session(activity).load().isEmpty());
        }
        return activity;
    }

    /**
     * Destroys the activities this test launched. Each test's app draws a new vault key, so a reply
     * that reaches an activity left open after its test would fail to open that test's session.
     */
    static void destroyLaunched() {
        for (ActivityController<CalendarActivity> controller : launched) controller.destroy();
        launched.clear();
    }

    static String account() {
        return "user" + System.nanoTime();
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        return CalendarApi.call("POST", path, body, new Session(context()).load());
    }

    /** Types into the latest dialog's field, if asked, and presses its button with this text. */
    static void answer(String typed, String button) {
        View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        for (View view : views(root)) if (typed != null && view instanceof EditText) ((EditText) view).setText(typed);
        find(root, button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs AgendaJob's one-off job to its end, as JobScheduler would. */
    static void runJob() throws Exception {
        ServiceController<AgendaJob> controller = Robolectric.buildService(AgendaJob.class).create();
        JobParameters parameters = new JobParameters(null, null, 18002, null, null, null, 0, false, false, false, null, null, null);
        if (controller.get().onStartJob(parameters)) until(() -> shadowOf(controller.get()).getIsJobFinished());
        controller.destroy();
    }
}
