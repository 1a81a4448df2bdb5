/*
 * The start: plays the phone under Robolectric. It starts the stand-in server, points the app at
 * it, launches CalendarActivity from its launcher intent and saves the screen as
 * target/screen-sign-in.png; then it signs in as a new user ("phone" / "secret" unless the system
 * properties phone.account and phone.password say otherwise) and saves target/screen-week.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cc.dorlenex.shiguang.CalendarActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Phone {
    @Test
    public void start() throws Exception {
        CalendarServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(CalendarActivity.class, launch).setup().get();
        save(activity, "target/screen-sign-in.png");
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        for (View view : views) if (view instanceof EditText) fields.add((EditText) view);
        fields.get(0).setText(System.getProperty("phone.account", "phone"));
        fields.get(1).setText(System.getProperty("phone.password", "secret"));
        for (View view : views) if (view instanceof Button && "登录".contentEquals(((Button) view).getText())) view.performClick();
        // Waits for the week to show, then a moment more for its events.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            views.clear();
            collect(activity.getWindow().getDecorView(), views);
            if (views.stream().anyMatch(view -> view instanceof ScrollView)) end = Math.min(end, System.currentTimeMillis() + 1000);
        }
        save(activity, "target/screen-week.png");
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    private static void save(Activity activity, String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen saved: " + file);
    }
}
