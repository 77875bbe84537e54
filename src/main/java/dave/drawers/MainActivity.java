/*
 * Settings screen for the drawer service, keeping every choice in the private shared preferences
 * file named TabService. On API 23 and up, onCreate first asks for the draw-over-other-apps
 * permission, then restores the enabled checkbox and six spinners from stored values. Spinner
 * changes reach onItemSelected, which tells the spinners apart by adapter and passes the chosen
 * position to an update method. Each update writes its key, stops TabService and calls
 * startService(), which starts it again only when enabled and permitted. The permission screen's
 * answer arrives in onActivityResult.
 */
package dave.drawers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * The adapters are kept as fields because all six spinners share one listener, and
     * onItemSelected tells them apart by comparing adapter identity.
     */
    private ArrayAdapter<CharSequence> mDrawersAdapter;
    private ArrayAdapter<CharSequence> mAppsAdapter;
    private ArrayAdapter<CharSequence> mOffsetAdapter;
    private ArrayAdapter<CharSequence> mLeftRightAdapter;
    private ArrayAdapter<CharSequence> mTabColorsAdapter;
    private ArrayAdapter<CharSequence> mSensitivityAdapter;
    /**
     * This is the same file the update methods open with getSharedPreferences, so all reads and
     * writes go to one store.
     */
    private SharedPreferences mPreferences;

    /**
     * Request codes are told apart in onActivityResult; any other code is passed to the
     * superclass.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    private static final int CODE_APP_PICKER = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPreferences = getSharedPreferences("TabService", Context.MODE_PRIVATE);

        //Check if the application has draw over other apps permission or not?
        //This permission is by default available for API<23. But for API >= 23, you have to ask for the permission in runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available open the settings screen to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // Without the overlay permission, the service is not started here. onActivityResult
            // decides once the settings screen returns.
            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
        } else {
            // With the permission present, an unset or true flag is written back as true and the
            // service is started. A stored false leaves it stopped.
            if (mPreferences.getBoolean("enabled", true)) {
                mPreferences.edit().putBoolean("enabled", true).apply();
                startService();
            }
        }

        final CheckedTextView settingDrawers = (CheckedTextView) findViewById(R.id.setting_drawers);

        // The tick mirrors the stored enabled flag, which counts as true when it has never been
        // written.
        settingDrawers.setChecked(mPreferences.getBoolean("enabled", true));

        // The icon is chosen from the restored state, and the click listener below swaps it on
        // each toggle.
        settingDrawers.setCheckMarkDrawable(settingDrawers.isChecked() ? R.drawable.ic_check_box_black_24px : R.drawable.ic_check_box_outline_blank_black_24px);

        settingDrawers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box means the service is disabled, so this branch enables it.
                // Stopping before starting makes the service run afresh even if it was still up.
                if (!settingDrawers.isChecked()) {
                    mPreferences.edit().putBoolean("enabled", true).apply();
                    settingDrawers.setChecked(true);
                    settingDrawers.setCheckMarkDrawable(R.drawable.ic_check_box_black_24px);
                    stopService(new Intent(MainActivity.this, TabService.class));
                    // This calls the Intent overload directly, so the enabled and permission
                    // checks of the no-arg startService() are not applied here.
                    startService(new Intent(MainActivity.this, TabService.class));
                    Toast.makeText(MainActivity.this, "Drawers Service Enabled", Toast.LENGTH_SHORT).show();
                } else {
                    mPreferences.edit().putBoolean("enabled", false).apply();
                    settingDrawers.setChecked(false);
                    settingDrawers.setCheckMarkDrawable(R.drawable.ic_check_box_outline_blank_black_24px);
                    // Disabling only stops the service. The update methods will not start it again
                    // while the flag is false.
                    stopService(new Intent(MainActivity.this, TabService.class));
                    Toast.makeText(MainActivity.this, "Drawers Service Disabled", Toast.LENGTH_SHORT).show();
                }
            }
        });



        // drawers spinner element
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_drawers);
        // spinner choices
        mDrawersAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_drawers_selections, android.R.layout.simple_spinner_item);
        mDrawersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(mDrawersAdapter);

        int drawerSelect = getSharedPreferences("TabService", Context.MODE_PRIVATE).getInt("tabs", 4);
        // Stored counts start at 1 and spinner positions start at 0, so the default 4 selects
        // position 3.
        spinner.setSelection(drawerSelect - 1);

        spinner.setOnItemSelectedListener(this);



        // apps spinner element
        final Spinner appsSpinner = (Spinner) findViewById(R.id.spinner_apps);
        // spinner choices
        mAppsAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_drawers_selections, android.R.layout.simple_spinner_item);
        // This adapter is built from the same array as the drawers spinner, so both spinners offer
        // the same choices.
        mAppsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        appsSpinner.setAdapter(mAppsAdapter);

        int appsSelect = getSharedPreferences("TabService", Context.MODE_PRIVATE).getInt("apps", 4);
        // Stored like tabs, starting at 1; the default 4 selects position 3.
        appsSpinner.setSelection(appsSelect - 1);

        appsSpinner.setOnItemSelectedListener(this);



        // offset spinner element
        final Spinner offsetSpinner = (Spinner) findViewById(R.id.spinner_offset);
        // spinner choices
        mOffsetAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_offsets, android.R.layout.simple_spinner_item);
        mOffsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        offsetSpinner.setAdapter(mOffsetAdapter);

        int offsetSelect = getSharedPreferences("TabService", Context.MODE_PRIVATE).getInt("offset", 3);
        // Offset is also stored starting at 1; the default 3 selects position 2.
        offsetSpinner.setSelection(offsetSelect - 1);

        offsetSpinner.setOnItemSelectedListener(this);



        // leftRight spinner element
        final Spinner leftRightSpinner = (Spinner) findViewById(R.id.spinner_left_right);
        // spinner choices
        mLeftRightAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_left_right, android.R.layout.simple_spinner_item);
        mLeftRightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        leftRightSpinner.setAdapter(mLeftRightAdapter);

        final boolean rightSide = getSharedPreferences("TabService", Context.MODE_PRIVATE).getBoolean("right_side", true);
        // Position 1 stands for right and 0 for left, matching updateLeftRight. With no stored
        // value, right is selected.
        leftRightSpinner.setSelection(rightSide ? 1 : 0);

        leftRightSpinner.setOnItemSelectedListener(this);



        // tab colors spinner element
        final Spinner tabColorsSpinner = (Spinner) findViewById(R.id.spinner_tab_colors);
        // spinner choices
        mTabColorsAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_tab_colors, android.R.layout.simple_spinner_item);
        mTabColorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        tabColorsSpinner.setAdapter(mTabColorsAdapter);

        int colorType = getSharedPreferences("TabService", Context.MODE_PRIVATE).getInt("tab_color_selection", 0);
        // Tab colour is stored as the raw spinner position, with no offset, so the default 0
        // selects the first entry.
        tabColorsSpinner.setSelection(colorType);

        tabColorsSpinner.setOnItemSelectedListener(this);



        // sensitivity spinner element
        final Spinner sensitivitySpinner = (Spinner) findViewById(R.id.spinner_sensitivity);
        // spinner choices
        mSensitivityAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_sensitivity, android.R.layout.simple_spinner_item);
        mSensitivityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        sensitivitySpinner.setAdapter(mSensitivityAdapter);

        int sensitivity = getSharedPreferences("TabService", Context.MODE_PRIVATE).getInt("sensitivity", 1);
        // The default 1 selects position 1, which updateSensitivity draws at its 16 dp default
        // width.
        sensitivitySpinner.setSelection(sensitivity);

        sensitivitySpinner.setOnItemSelectedListener(this);



    }

    private void startService() {
        // Only an enabled service with the overlay permission is started, as in onCreate.
        if (mPreferences.getBoolean("enabled", true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            startService(new Intent(MainActivity.this, TabService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker branch only reads the picked_app extra and logs its label. Nothing is stored
        // or started.
        if (requestCode == CODE_APP_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                ApplicationInfo appInfo = data.getParcelableExtra("picked_app");
                if (appInfo != null) {
                    PackageManager pkgManager = getPackageManager();
                    Log.i("DAVETEST", "appInfo name: " + pkgManager.getApplicationLabel(appInfo).toString());
                }
            }

        } else if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            //Check if the permission is granted or not. The settings screen answers
            //RESULT_CANCELED either way, so the result code cannot tell.
            if (Settings.canDrawOverlays(this)) { //If permission granted start the service
                    if (mPreferences.getBoolean("enabled", true)) {
                        startService();
                    }
            } else { //Permission is not available
                Toast.makeText(this,
                        "Check 'Drawers Service' when draw over other apps permission enabled.",
                        Toast.LENGTH_SHORT).show();
                CheckedTextView settingDrawers = (CheckedTextView) findViewById(R.id.setting_drawers);
                // Clicking a ticked box runs its own listener, which unticks it, stores "enabled"
                // as false and stops the service. An unticked box is left as it is.
                if (settingDrawers.isChecked()) {
                    settingDrawers.callOnClick();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //---------------------SPINNER STUFF------------------------
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Drawers, apps and offset get position + 1 to match how they are stored; the others get
        // the raw position. For example, choosing the second offset entry (position 1) stores
        // offset 2.
        if (parent.getAdapter() == mDrawersAdapter) {
            updateTabNumber(position + 1);
        } else if (parent.getAdapter() == mAppsAdapter) {
            updateAppsNumber(position + 1);
        } else if (parent.getAdapter() == mOffsetAdapter) {
            updateOffsetNumber(position + 1);
        } else if (parent.getAdapter() == mLeftRightAdapter) {
            updateLeftRight(position);
        } else if (parent.getAdapter() == mTabColorsAdapter) {
            updateTabColors(position);
        } else if (parent.getAdapter() == mSensitivityAdapter) {
            updateSensitivity(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Each update stores the value, then stops and starts TabService, so the service is created
     * again rather than just sent another start command. It is started again only when enabled
     * and allowed to draw over other apps.
     */
    private void updateTabNumber(int which) {
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putInt("tabs", which).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    private void updateAppsNumber(int which) {
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putInt("apps", which).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    private void updateOffsetNumber(int which) {
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putInt("offset", which).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    private void updateLeftRight(int which) {
        // Position 1 stores true (right side); any other position stores false.
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putBoolean("right_side", which == 1).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    private void updateTabColors(int which) {
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putInt("tab_color_selection", which).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    private void updateSensitivity(int sensitivity) {
        // The preview strip appears only when the choice differs from the stored value, so
        // re-selecting the saved value shows nothing. The value is saved and the service restarted
        // either way.
        if (mPreferences.getInt("sensitivity", 1) != sensitivity) {
            int viewWidth;
            // Positions map to strip widths: 0 gives 12 dp, 2 gives 20 dp, 3 gives 24 dp, and 1 or
            // any other value gives 16 dp. For example, position 3 at density 2.0 gives dpToPx(24)
            // = 48 px.
            switch (sensitivity) {
                case 0:
                    viewWidth = dpToPx(12);
                    break;
                case 2:
                    viewWidth = dpToPx(20);
                    break;
                case 3:
                    viewWidth = dpToPx(24);
                    break;
                default:
                    viewWidth = dpToPx(16);
            }

            // A temporary grey strip, as tall as its parent, previews the chosen width at the
            // screen edge.
            final View sensView = new View(MainActivity.this);
            RelativeLayout.LayoutParams animParams = new RelativeLayout.LayoutParams(
                    viewWidth,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // The strip sits on the edge named by right_side, which counts as right when unset.
            if (mPreferences.getBoolean("right_side", true)) {
                animParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                animParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            sensView.setLayoutParams(animParams);
            // The strip starts fully opaque and the animation below fades it to transparent over
            // 2000 ms.
            sensView.setBackgroundColor(Color.parseColor("#808080"));
            sensView.setAlpha(1.0f);
            sensView.setVisibility(View.VISIBLE);
            // The strip is added only when the root is a RelativeLayout, since the alignment rules
            // above are RelativeLayout params. The end listener checks the same condition before
            // removing it.
            final View viewGroup = findViewById(R.id.main_activity_root_group);
            if (viewGroup instanceof RelativeLayout) {
                ((RelativeLayout) viewGroup).addView(sensView);
            }
            // Now, let's animate the view out.
            sensView.animate()
                    .alpha(0.0f)
                    .setDuration(2000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removed once faded, so previews do not pile up in the layout.
                            if (viewGroup instanceof RelativeLayout) {
                                ((RelativeLayout) viewGroup).removeView(sensView);
                            }
                        }
                    });
        }

        // The value is saved after the comparison above, so that comparison is always against the
        // previous value.
        getSharedPreferences("TabService", Context.MODE_PRIVATE).edit().putInt("sensitivity", sensitivity).apply();
        stopService(new Intent(MainActivity.this, TabService.class));
        startService();
    }

    /**
     * Adds half a pixel after scaling, then truncates the float, rounding to the nearest pixel. At
     * density 2.0, dpToPx(16) gives 16 × 2 + 0.5 = 32 px.
     */
    public int dpToPx(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()) + 0.5f);
    }
}
