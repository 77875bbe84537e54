package dave.drawers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start on its host, Robolectric: does what the launcher, the user and the system do,
 * and writes pictures of the settings screen and of each tab's window under target/. Run it with
 * `mvn -q test -Dtest=Start`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher resolves the manifest's MAIN/LAUNCHER activity and launches it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        // The app asks for the overlay permission, and the user grants it on the system's screen,
        // which answers RESULT_CANCELED whatever the choice.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("The app asked for: " + asked.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The system runs TabService as the app last asked it to.
        Intent service = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            service = next;
        }
        Robolectric.buildService(TabService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        save(screen, 0, 0, screen.getWidth(), screen.getHeight(), "settings");
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
        // The first window is the settings screen; each tab's is drawn where it stands on the screen.
        for (int i = 1; i < windows.size(); i++) {
            View tab = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) tab.getLayoutParams();
            boolean right = (params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            save(tab, right ? screen.getWidth() - tab.getWidth() : 0, params.y,
                    screen.getWidth(), screen.getHeight(), "tab" + i);
        }
    }

    private static void save(View view, int x, int y, int width, int height, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(x, y);
        view.draw(canvas);
        File file = new File("target/pictures/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
