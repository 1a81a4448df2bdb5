/*
 * Tests of sign-in and of loading the week online and from the offline cache. `shown` and `status`
 * read the activity's private `items` list and status label by reflection; EditTest uses `shown`
 * as well. The tests repoint the app's origin, so a second @After hook restarts the server to
 * restore it for the next test.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.CalendarServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void destroy() {
        destroyLaunched();
    }

    /**
     * CalendarServer.start keeps the running server and only resets shiguang.origin, which the
     * offline test points at an unusable port.
     */
    @After
    public void server() throws Exception {
        CalendarServer.start();
    }

    static List<JSONObject> shown(Activity activity) {
        return ReflectionHelpers.getField(activity, "items");
    }

    static String status(Activity activity) {
        return ((TextView) ReflectionHelpers.getField(activity, "status")).getText().toString();
    }

    @Test
    public void signInChecksTheFormAndShowsTheWeek() throws Exception {
        String account = account();
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account);
        until(() -> find(activity, "本周") != null);
        assertEquals(account, new Session(activity).account());
        // Signing in leaves two jobs pending with JobScheduler.
        assertEquals(2, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        // Menu item 4 returns to the sign-in form; an empty form is refused locally, before any
        // request.
        shadowOf(activity).clickMenuItem(4);
        find(activity, "登录").performClick();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        find(activity, "账号").setText(account);
        find(activity, "密码").setText("wrong");
        find(activity, "登录").performClick();
        // The account already has the password "secret", so the server answers 401 and no session
        // is saved.
        until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new Session(activity).load().isEmpty());
    }

    @Test
    public void weekOnlineThenFromTheCacheOfflineAndSignedOutOn401() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        post("events", new JSONObject().put("title", "周会").put("date", LocalDate.now().toString()).put("start", "09:00").put("end", "10:00"));
        find(activity, "本周").performClick();
        until(() -> shown(activity).size() == 1);

        // Nothing listens on port 1, so the next load fails and the week comes from the cache.
        System.setProperty("shiguang.origin", "https://localhost:1/");
        find(activity, "本周").performClick();
        until(() -> status(activity).startsWith("离线副本，同步于"));
        assertEquals("周会", shown(activity).get(0).optString("title"));
        // The following week was never loaded online, so it has no cached copy.
        find(activity, "▶").performClick();
        until(() -> status(activity).equals("离线：本周没有缓存的日程"));

        CalendarServer.start();
        // The server knows no token "stale", so the next load gets a 401, which clears the session
        // and shows the sign-in form.
        new Session(activity).save(new Session(activity).account(), "stale");
        find(activity, "本周").performClick();
        until(() -> find(activity, "登录") != null);
        assertTrue(new Session(activity).load().isEmpty());
    }
}
