/*
 * Robolectric tests of the settings screen, run against the same private "TabService" preferences
 * that TabService reads. Each test seeds those preferences and sets the overlay permission through
 * ShadowSettings, then opens MainActivity. It then checks the spinners, the "Drawers Service"
 * check box, the toasts, the stored values and whether TabService was started or stopped. The
 * serviceStarted and serviceStopped helpers drain the application's record of service starts and
 * stops, so each assertion covers only what happened since the previous call. Tests call them once
 * after opening the screen to discard the start that opening itself causes.
 */
package dave.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the positions arrays in two tests are read index by index against this
     * list, drawers count first and sensitivity last.
     */
    private static final int[] SPINNERS = {R.id.spinner_drawers, R.id.spinner_apps, R.id.spinner_offset,
            R.id.spinner_left_right, R.id.spinner_tab_colors, R.id.spinner_sensitivity};

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * TabService opens this file by the same name, so values put here are what the activity shows,
     * and values read back are what the service would use.
     */
    private final SharedPreferences mPreferences = mApp.getSharedPreferences("TabService", Context.MODE_PRIVATE);

    private MainActivity open(boolean overlayAllowed) {
        // Set before the activity is built, so its first permission check on opening already sees
        // this value.
        ShadowSettings.setCanDrawOverlays(overlayAllowed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup, which include the spinners' first selection
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Forgets the service starts and stops so far, and tells whether TabService was among the starts. */
    private boolean serviceStarted() {
        // getAllStartedServices only reads the record, which is why the record is cleared right
        // after.
        boolean started = shadowOf(mApp).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(TabService.class.getName()));
        shadowOf(mApp).clearStartedServices();
        return started;
    }

    private boolean serviceStopped() {
        boolean stopped = false;
        // getNextStoppedService removes one entry per call, so the loop drains every stop; the |=
        // keeps the result true once any of them was TabService.
        for (Intent next; (next = shadowOf(mApp).getNextStoppedService()) != null; ) {
            stopped |= next.getComponent().getClassName().equals(TabService.class.getName());
        }
        return stopped;
    }

    @Test
    public void opensWithTheStoredSettingsAndStartsTheService() {
        mPreferences.edit().putInt("tabs", 2).putBoolean("right_side", false).putInt("sensitivity", 3).apply();
        MainActivity activity = open(true);

        assertTrue(((CheckedTextView) activity.findViewById(R.id.setting_drawers)).isChecked());
        // Traced from the seeded values: tabs 2 gives position 1 and the default apps 4 gives 3,
        // so counts show one lower than stored. The default offset 3 gives 2, right_side false
        // gives 0, and the default colour 0 and sensitivity 3 keep their numbers.
        int[] positions = {1, 3, 2, 0, 0, 3};
        for (int i = 0; i < SPINNERS.length; i++) {
            assertEquals(positions[i], ((Spinner) activity.findViewById(SPINNERS[i])).getSelectedItemPosition());
        }
        assertTrue(serviceStarted());
    }

    @Test
    public void asksForTheOverlayPermissionAndHandlesTheAnswer() {
        MainActivity refused = open(false);
        // Opened without the permission, the activity asks for the overlay settings screen with a
        // request for a result, not a plain start.
        Intent asked = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(serviceStarted());
        // The answer arrives while the permission is still off, so the drawers are switched off
        // and saved, and the running service is stopped.
        shadowOf(refused).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast("Check 'Drawers Service' when draw over other apps permission enabled."));
        assertFalse(((CheckedTextView) refused.findViewById(R.id.setting_drawers)).isChecked());
        assertFalse(mPreferences.getBoolean("enabled", true));
        assertTrue(serviceStopped());
        // Refused again with the drawers already off, the box stays unticked and the service off.
        shadowOf(refused).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertFalse(((CheckedTextView) refused.findViewById(R.id.setting_drawers)).isChecked());
        assertFalse(mPreferences.getBoolean("enabled", true));
        assertFalse(serviceStarted());
        // Opened while off, the spinners' first callbacks leave the service off.
        open(true);
        assertFalse(serviceStarted());

        mPreferences.edit().putBoolean("enabled", true).apply();
        // Opened without the permission again, but the grant below lands between the ask and the
        // answer.
        MainActivity granted = open(false);
        asked = shadowOf(granted).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        // The system's screen answers RESULT_CANCELED whatever the user chose.
        shadowOf(granted).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // With the same result code as the refusal, the service now starts, so the outcome follows
        // the permission at answer time and not the result code.
        assertTrue(serviceStarted());
        assertTrue(((CheckedTextView) granted.findViewById(R.id.setting_drawers)).isChecked());
    }

    @Test
    public void checkBoxTurnsTheDrawersOffAndOn() {
        CheckedTextView box = (CheckedTextView) open(true).findViewById(R.id.setting_drawers);
        // Discards the start from opening, so the assertions below see only what the clicks cause.
        serviceStarted();

        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(mPreferences.getBoolean("enabled", true));
        assertTrue(serviceStopped());
        // Turning the drawers off must stop the service without a restart following it.
        assertFalse(serviceStarted());
        assertEquals("Drawers Service Disabled", ShadowToast.getTextOfLatestToast());

        box.performClick();
        assertTrue(box.isChecked());
        assertTrue(mPreferences.getBoolean("enabled", false));
        assertTrue(serviceStarted());
        assertEquals("Drawers Service Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnersStoreTheirValuesAndRestartTheService() {
        MainActivity activity = open(true);
        // Both records are emptied first so that the checks at the end see only what the six
        // selections caused.
        serviceStopped();
        serviceStarted();
        // Traced: tabs 4 gives 5, apps 0 gives 1 and offset 4 gives 5. Side 0 gives left, colour 2
        // stays 2 (green in TabService, COLORS[1]) and sensitivity 3 stays 3.
        int[] positions = {4, 0, 4, 0, 2, 3};
        for (int i = 0; i < SPINNERS.length; i++) {
            ((Spinner) activity.findViewById(SPINNERS[i])).setSelection(positions[i]);
        }
        // Spinner selections reach their listeners through posted callbacks, so nothing is stored
        // until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // Counts and offset are stored 1-based, colour and sensitivity as the position, side as a boolean.
        assertEquals(5, mPreferences.getInt("tabs", 0));
        assertEquals(1, mPreferences.getInt("apps", 0));
        assertEquals(5, mPreferences.getInt("offset", 0));
        assertFalse(mPreferences.getBoolean("right_side", true));
        assertEquals(2, mPreferences.getInt("tab_color_selection", 0));
        assertEquals(3, mPreferences.getInt("sensitivity", 0));
        // Each change is applied by stopping TabService and starting it again, since the service
        // reads the preferences only when it is created.
        assertTrue(serviceStopped());
        assertTrue(serviceStarted());
    }

    @Test
    public void sensitivityChangeFlashesAStripOnTheChosenSide() {
        mPreferences.edit().putBoolean("right_side", false).apply();
        MainActivity activity = open(true);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.main_activity_root_group);
        // The strip is found as the child added after this count.
        int children = root.getChildCount();

        ((Spinner) activity.findViewById(R.id.spinner_sensitivity)).setSelection(3);
        // Step until the strip is added; a queue that empties first leaves none, and the test fails.
        while (root.getChildCount() == children && !shadowOf(Looper.getMainLooper()).isIdle()) {
            // Runs one task at a time, because idle would also run the fade to its end and remove
            // the strip before it could be checked.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        View strip = root.getChildAt(children);
        // Sensitivity 3 gives 12 + 4 * 3 = 24 dp, the same width TabService gives its tabs at that
        // setting.
        assertEquals(activity.dpToPx(24), strip.getLayoutParams().width);
        // Left because right_side was stored as false before opening.
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) strip.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        // The looper runs the two-second fade to its end, which takes the strip away.
        shadowOf(Looper.getMainLooper()).idle();
        // A fully faded strip that is no longer in the root shows the fade ends by removing the
        // strip.
        assertEquals(0f, strip.getAlpha(), 0f);
        assertEquals(children, root.getChildCount());
    }
}
