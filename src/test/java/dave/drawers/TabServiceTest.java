/*
 * Robolectric tests of TabService that seed the "TabService" preferences, run the service through
 * create and a start command, and inspect the overlay windows it added through
 * ShadowWindowManagerImpl. They cover the tabs' count, colour, width and position, slot
 * visibility, and the drawer's slide. They also cover a filled slot launching its app, the round
 * trip through AppPickerActivity back into onStartCommand, stopping when disabled or without
 * permission, and a boot broadcast leading to a service start. windows() lists every overlay view
 * the window manager holds, so each count assumes the test added no other windows.
 */
package dave.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPreferences = mApp.getSharedPreferences("TabService", Context.MODE_PRIVATE);

    @Before
    public void allowOverlays() {
        // Without this, onCreate would stop the service before adding any window, so only the
        // permission test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs TabService as the system does for the intent that the app sent. */
    private TabService run(Intent intent) {
        // create runs onCreate, which builds every tab window from the preferences. startCommand
        // passes the intent to onStartCommand, which stores nothing unless the intent carries
        // selected_app.
        TabService service = Robolectric.buildService(TabService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private TabService run() {
        return run(new Intent(mApp, TabService.class));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static int background(View view) {
        // The shadow records the drawable resource a background came from, which lets tests
        // compare it with the ids in TabService's colour table.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Installs an app with two launcher activities, which the picker shows as one app. */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns this label, which is the name the slot and the picker show.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
        packageManager.installPackage(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String activity : new String[] {".Main", ".Second"}) {
            ComponentName component = new ComponentName(packageName, packageName + activity);
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void showsTheTabsAsSet() {
        // Traced through onCreate: sensitivity 3 gives 24 dp, and the tab's y is (offset - 2 +
        // tab) * height, so with offset 2 tab 1 sits one tab height down. Five tabs with two apps
        // leave slots 3 to 5 gone.
        mPreferences.edit().putInt("tabs", 5).putInt("apps", 2).putInt("offset", 2)
                .putBoolean("right_side", false).putInt("sensitivity", 3).apply();
        TabService service = run();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        List<View> windows = windows();
        assertEquals(5, windows.size());
        // "Mixed" colours the tabs blue, green, red, yellow and blue again.
        int[] colours = {R.drawable.bg_tab_blue_left, R.drawable.bg_tab_green_left, R.drawable.bg_tab_red_left,
                R.drawable.bg_tab_yellow_left, R.drawable.bg_tab_blue_left};
        for (int i = 0; i < 5; i++) {
            ViewGroup root = (ViewGroup) windows.get(i);
            // In the left-side layout the tab is the root's first child; the right-side test below
            // finds it second.
            View tab = root.getChildAt(0);
            assertEquals(R.id.the_tab, tab.getId());
            assertEquals(colours[i], background(tab));
            // Asserted in pixels, so 24 holds only while the test density makes one dp one pixel.
            assertEquals(24, tab.getWidth());
            assertEquals((1 + i) * tab.getHeight(), ((WindowManager.LayoutParams) root.getLayoutParams()).y);
            assertEquals(View.VISIBLE, root.findViewById(R.id.app_2_icon).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.app_3_icon).getVisibility());
        }
        // Stopped, it takes its tabs away, so that a restart shows only the new ones.
        service.onDestroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void oneColourForAllTabsOnTheRight() {
        // Colour selection 3 picks COLORS[2], red, for every tab; right_side is unset, so its
        // default true gives the right-edge drawables.
        mPreferences.edit().putInt("tabs", 2).putInt("tab_color_selection", 3).apply();
        run();

        for (View root : windows()) {
            View tab = root.findViewById(R.id.the_tab);
            assertEquals(tab, ((ViewGroup) root).getChildAt(1));
            assertEquals(R.drawable.bg_tab_red, background(tab));
            assertEquals(R.drawable.bg_tray_red, background((View) root.findViewById(R.id.app_1_icon).getParent()));
        }
    }

    @Test
    public void showsNothingWhenDisabledOrWithoutPermission() {
        mPreferences.edit().putBoolean("enabled", false).apply();
        // Disabled, onCreate calls stopSelf before adding any window.
        assertTrue(shadowOf(run()).isStoppedBySelf());
        assertTrue(windows().isEmpty());

        mPreferences.edit().putBoolean("enabled", true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(shadowOf(run()).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void tabOpensAndClosesItsDrawer() {
        // Default preferences give four tabs; the first window is tab 1.
        run();
        View root = windows().get(0);
        View drawer = (View) root.findViewById(R.id.app_1_icon).getParent();
        View tab = root.findViewById(R.id.the_tab);

        tab.performClick();
        // The animating tag is set at once, so a second tap before the slide ends would be
        // ignored.
        assertEquals(true, root.getTag(R.id.drawer_animating));
        // Idle runs the 250 ms slide to its end, where the listener stores the open state and
        // clears the animating tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, root.getTag(R.id.drawer_open));
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // Possible only because the first slide has ended and cleared the animating tag.
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, root.getTag(R.id.drawer_open));
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void filledSlotLaunchesItsAppAndClosesTheDrawer() {
        install("com.example.mail", "Mail");
        // slotKey(1, 2) gives this key, tab 1's second slot.
        mPreferences.edit().putString("tab1_app2", "com.example.mail").apply();
        run();
        View root = windows().get(0);
        assertEquals("Mail", ((TextView) root.findViewById(R.id.app_2_name)).getText().toString());
        // The drawer is opened first, so the toggle that follows the launch closes it.
        root.findViewById(R.id.the_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        root.findViewById(R.id.app_2_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.example.mail", launched.getComponent().getPackageName());
        // A service has no task of its own, so the launch intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(false, root.getTag(R.id.drawer_open));
    }

    @Test
    public void slotsAppIsChosenInThePickerAndEmptySlotClearsIt() {
        install("com.example.zoo", "Zoo");
        install("com.example.atlas", "Atlas");
        // Tab 2's slot 4 is filled and slot 3 left empty, so a tap on slot 3 opens the picker
        // rather than launching.
        mPreferences.edit().putString("tab2_app4", "com.example.zoo").apply();
        TabService service = run();
        View root = windows().get(1);

        // A tap on an empty slot opens the picker for that tab and slot.
        root.findViewById(R.id.app_3_icon).performClick();
        Intent pick = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("TAB", 0));
        assertEquals(3, pick.getIntExtra("APP_SLOT", 0));

        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now queues on this executor and runs only at runAll; the idle after it
        // runs the results posted back to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, pick).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.list);
        // Each installed app is listed once despite its two launcher activities, the app itself
        // appears as Drawers, and EMPTY SLOT comes last.
        String[] names = {"Atlas", "Drawers", "Zoo", "EMPTY SLOT"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) item.findViewById(R.id.app_name)).getText().toString());
        }

        // The pick goes to TabService, which stores and shows it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(picker.isFinishing());
        // The picker's intent is only recorded, so the test hands it to the running service; tab 2
        // is within the four tabs, so the slot is redrawn at once.
        service.onStartCommand(shadowOf(picker).getNextStartedService(), 0, 2);
        assertEquals("com.example.atlas", mPreferences.getString("tab2_app3", null));
        assertEquals("Atlas", ((TextView) root.findViewById(R.id.app_3_name)).getText().toString());

        // A long press on a filled slot opens the picker too; "EMPTY SLOT" clears the slot.
        root.findViewById(R.id.app_4_icon).performLongClick();
        assertEquals(4, shadowOf(mApp).getNextStartedActivity().getIntExtra("APP_SLOT", 0));
        ApplicationInfo empty = new ApplicationInfo();
        // This package name makes onStartCommand remove the slot's key instead of storing it.
        empty.packageName = "EMPTY SLOT";
        service.onStartCommand(new Intent(mApp, TabService.class).putExtra("selected_app", empty)
                .putExtra("TAB", 2).putExtra("APP_SLOT", 4), 0, 3);
        assertFalse(mPreferences.contains("tab2_app4"));
        // With the key gone, showSlot finds no app and shows the placeholder with an empty name.
        assertEquals("", ((TextView) root.findViewById(R.id.app_4_name)).getText().toString());
    }

    @Test
    public void bootStartsTheService() {
        // The boot broadcast must lead to a start of TabService, which is then run with that very
        // intent; the default four tabs give four windows.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(TabService.class.getName(), started.getComponent().getClassName());
        run(started);
        assertEquals(4, windows().size());
    }
}
