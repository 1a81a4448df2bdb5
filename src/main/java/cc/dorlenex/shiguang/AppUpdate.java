/*
 * Reads the release record from the API on a background thread, compares its version with the
 * installed versionName, and shows a dialog with the remote change list, adding an upgrade button
 * only when the remote version is newer. Upgrading first makes sure the app may install packages.
 * It then downloads the package to a temporary file while hashing it, checks the SHA-256 hex
 * against the value from the release, and renames the file to a name carrying the hash. Finally it
 * opens the system installer through a content URI. All UI work is posted with runOnUiThread and
 * skipped if the activity is gone.
 */
package cc.dorlenex.shiguang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdate {
    static void check(Activity activity) {
        new Thread(() -> {
            try {
                // An empty token means no Authorization header is sent for this request.
                JSONObject release = CalendarApi.call("GET", "release", null, "");
                String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                String latest = release.getString("version");
                JSONArray remoteChanges = release.getJSONArray("changes");
                StringBuilder message = new StringBuilder("本机 ").append(current).append("　/　下载页 ").append(latest);
                for (int index = 0; index < remoteChanges.length(); index++) {
                    message.append("\n• ").append(remoteChanges.getString(index));
                }
                boolean newer = false;
                // Versions are compared as major.minor.patch and the first differing part decides:
                // 1.4.10 against 1.4.9 compares 10 with 9, so newer is true; equal versions leave
                // it false.
                int[] next = parts(latest);
                int[] now = parts(current);
                for (int index = 0; index < 3; index++) {
                    if (next[index] != now[index]) {
                        newer = next[index] > now[index];
                        break;
                    }
                }
                // A final copy of newer, so the UI lambda can capture it.
                boolean canUpdate = newer;
                activity.runOnUiThread(() -> {
                    // The dialog is skipped if the activity closed while the request ran, since it
                    // needs a live window.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle("版本与更新")
                        .setMessage(message)
                        .setNegativeButton("关闭", null);
                    if (canUpdate) {
                        dialog.setPositiveButton("下载并升级", (ignored, clicked) ->
                            install(activity, release.optString("apk")));
                    }
                    dialog.show();
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "无法获取版本信息，请稍后重试", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Only the first three dot-separated parts are read; fewer parts throw
     * ArrayIndexOutOfBoundsException and a non-numeric part such as "3-beta" throws
     * NumberFormatException, both ending in the failure toast.
     */
    private static int[] parts(String version) {
        String[] raw = version.split("\\.");
        return new int[]{Integer.parseInt(raw[0]), Integer.parseInt(raw[1]), Integer.parseInt(raw[2])};
    }

    private static void install(Activity activity, String sha256) {
        // Without permission to install from this source, the user is sent to its settings page
        // and must press upgrade again; nothing is downloaded.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "允许此来源安装后，请返回并再次点击升级", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        Toast.makeText(activity, "正在下载并校验安装包", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File downloaded = null;
            try {
                // The download goes to a ".part" temp file, so an incomplete or unchecked file
                // never has the final name.
                downloaded = File.createTempFile("upgrade-", ".part", activity.getCacheDir());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection connection = (HttpsURLConnection) new URL(CalendarApi.origin() + "download/latest.apk").openConnection();
                try {
                    // Redirects are not followed, so only the response from this exact address is
                    // hashed.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(20_000);
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(downloaded)) {
                        byte[] buffer = new byte[16 * 1024];
                        for (;;) {
                            int read = input.read(buffer);
                            if (read == -1) break;
                            // The digest is updated with exactly the bytes written, so it covers
                            // the saved file.
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                // Each byte becomes two lowercase hex digits, 64 characters in all; the comparison
                // below ignores case.
                for (byte part : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", part));
                if (!sha256.equalsIgnoreCase(actual.toString())) throw new IOException("安装包校验失败");
                // The final name carries the hash, so each verified build gets its own file in the
                // cache directory.
                File file = new File(activity.getCacheDir(), "update-" + actual + ".apk");
                if (!downloaded.renameTo(file)) throw new IOException("无法保存安装包");
                // The installer reads the file through a content URI on the package's ".updates"
                // authority, with read access granted by the intent flag below.
                Uri uri = new Uri.Builder().scheme("content")
                    .authority(activity.getPackageName() + ".updates")
                    .appendPath(file.getName()).build();
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException missing) {
                        Toast.makeText(activity, "未找到系统安装程序", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception exception) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "更新未完成：" + exception.getMessage(), Toast.LENGTH_LONG).show());
            } finally {
                // Runs on every path; after a successful rename the temp file no longer exists, so
                // only failed or rejected downloads are deleted here.
                if (downloaded != null && downloaded.exists()) downloaded.delete();
            }
        }).start();
    }
}
