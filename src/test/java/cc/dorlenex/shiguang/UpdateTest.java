/*
 * Tests of the update check against the stub server's release endpoint. `check` opens it from menu
 * item 3 and returns the newest dialog. The system properties stub.version and stub.apk set the
 * release's version and package bytes, and the second @After hook clears them. Downloads are
 * checked against the SHA-256 that the release reply names, and are installed through the app's
 * file provider.
 */
package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void destroy() {
        destroyLaunched();
    }

    @After
    public void release() {
        System.clearProperty("stub.version");
        System.clearProperty("stub.apk");
    }

    private static AlertDialog check(Activity activity) throws Exception {
        // Clearing the shadow's dialog record makes the wait below end on this check's dialog, not
        // on one shown earlier.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(3);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogShowsBothVersionsAndOffersOnlyANewerOne() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        AlertDialog dialog = check(activity);
        // The server defaults to 1.1.0, newer than the app's 1.0.0, and lists its changes under
        // the two versions.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("本机 1.0.0　/　下载页 1.1.0\n• 周视图拖动更顺滑"));
        assertEquals("下载并升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // An equal version hides the download button instead of offering it.
        System.setProperty("stub.version", "1.0.0");
        assertEquals(View.GONE, check(activity).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void matchingDownloadOpensTheInstallerOnTheProvidersFile() throws Exception {
        // Without this permission the installer would not be started, and the wait below would
        // time out.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        check(activity);
        answer(null, "下载并升级");
        Intent[] installer = new Intent[1];
        until(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        try (InputStream input = activity.getContentResolver().openInputStream(installer[0].getData())) {
            assertEquals("stand-in package 1.1.0", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A provider URI whose path climbs with ".." toward the app's shared_prefs must not open.
        Uri outside = installer[0].getData().buildUpon().path("").appendPath("../shared_prefs/session.xml").build();
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(outside));
    }

    @Test
    public void mismatchEndsInTheFailureToastWithNoFileLeft() throws Exception {
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = launch(new Intent(Intent.ACTION_MAIN), account());
        check(activity);
        // The release reply was read during check(), so its hash is of the default package;
        // setting stub.apk only now makes the download differ from that hash.
        File other = File.createTempFile("other", ".apk");
        Files.write(other.toPath(), "other bytes".getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.apk", other.getPath());
        answer(null, "下载并升级");
        until(() -> "更新未完成：安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed download leaves nothing in the cache directory.
        assertArrayEquals(new String[0], activity.getCacheDir().list());
    }
}
