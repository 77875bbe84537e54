package dave.drawers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay service: one coloured tab per drawer on the chosen screen edge, each with a drawer of
 * app slots. It reads the private "TabService" preferences that MainActivity writes when it is
 * created, so MainActivity stops and starts it after every change.
 */
public class TabService extends Service {

    /** The icon and name views of slots 1 to 5. */
    private static final int[][] SLOTS = {
            {R.id.app_1_icon, R.id.app_1_name},
            {R.id.app_2_icon, R.id.app_2_name},
            {R.id.app_3_icon, R.id.app_3_name},
            {R.id.app_4_icon, R.id.app_4_name},
            {R.id.app_5_icon, R.id.app_5_name}};

    /** Blue, green, red and yellow, the order of the colour spinner after "Mixed". */
    private static final int[][] COLORS = {
            {R.drawable.bg_tab_blue, R.drawable.bg_tab_blue_left, R.drawable.bg_tray_blue},
            {R.drawable.bg_tab_green, R.drawable.bg_tab_green_left, R.drawable.bg_tray_green},
            {R.drawable.bg_tab_red, R.drawable.bg_tab_red_left, R.drawable.bg_tray_red},
            {R.drawable.bg_tab_yellow, R.drawable.bg_tab_yellow_left, R.drawable.bg_tray_yellow}};

    private SharedPreferences mPreferences;
    private WindowManager mWindowManager;
    private boolean mRightSide;
    /** The root of each tab's window, tab 1 first. */
    private final List<View> mTabs = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = getSharedPreferences("TabService", MODE_PRIVATE);
        if (!mPreferences.getBoolean("enabled", true)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
            stopSelf();
            return;
        }
        startForeground(1, buildNotification());

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mRightSide = mPreferences.getBoolean("right_side", true);
        int tabs = mPreferences.getInt("tabs", 4);
        int apps = mPreferences.getInt("apps", 4);
        int offset = mPreferences.getInt("offset", 3);
        int colorSelection = mPreferences.getInt("tab_color_selection", 0);
        int sensitivity = mPreferences.getInt("sensitivity", 1);
        // The same widths as MainActivity's preview strip: 12, 16, 20 or 24 dp, and 16 otherwise.
        int tabWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sensitivity >= 0 && sensitivity <= 3 ? 12 + 4 * sensitivity : 16,
                getResources().getDisplayMetrics()) + 0.5f);

        for (int tab = 1; tab <= tabs; tab++) {
            final View root = LayoutInflater.from(this).inflate(mRightSide ? R.layout.tab : R.layout.tab_left, null);
            View theTab = root.findViewById(R.id.the_tab);
            // "Mixed" gives the tabs blue, green, red and yellow in turn.
            int[] color = COLORS[colorSelection == 0 ? (tab - 1) % 4 : colorSelection - 1];
            theTab.setBackgroundResource(mRightSide ? color[0] : color[1]);
            theTab.getLayoutParams().width = tabWidth;
            theTab.setOnClickListener(v -> toggleDrawer(root));
            ((View) root.findViewById(R.id.app_1_icon).getParent()).setBackgroundResource(color[2]);

            for (int slot = 1; slot <= SLOTS.length; slot++) {
                showSlot(root, tab, slot);
                int visibility = slot <= apps ? View.VISIBLE : View.GONE;
                root.findViewById(SLOTS[slot - 1][0]).setVisibility(visibility);
                root.findViewById(SLOTS[slot - 1][1]).setVisibility(visibility);
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | (mRightSide ? Gravity.RIGHT : Gravity.LEFT);
            // The first tab sits offset - 1 tab heights below the top, the others one tab height
            // apart.
            params.y = (offset - 2 + tab) * theTab.getLayoutParams().height;
            mWindowManager.addView(root, params);
            mTabs.add(root);
        }
    }

    /**
     * A start command from AppPickerActivity carries the app picked for one tab and slot. The
     * "EMPTY SLOT" entry clears the slot.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ApplicationInfo picked = intent == null ? null : intent.getParcelableExtra("selected_app");
        if (picked != null) {
            int tab = intent.getIntExtra("TAB", -1);
            int slot = intent.getIntExtra("APP_SLOT", -1);
            SharedPreferences.Editor editor = mPreferences.edit();
            if ("EMPTY SLOT".equals(picked.packageName)) {
                editor.remove(slotKey(tab, slot));
            } else {
                editor.putString(slotKey(tab, slot), picked.packageName);
            }
            editor.apply();
            if (tab <= mTabs.size()) {
                showSlot(mTabs.get(tab - 1), tab, slot);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (View root : mTabs) {
            mWindowManager.removeView(root);
        }
        mTabs.clear();
        super.onDestroy();
    }

    private static String slotKey(int tab, int slot) {
        return "tab" + tab + "_app" + slot;
    }

    /**
     * Shows the app stored for a slot, or the grey placeholder when there is none. A tap launches
     * the app, or opens the picker for an empty slot; a long press always opens the picker.
     */
    private void showSlot(final View root, final int tab, final int slot) {
        ImageView icon = (ImageView) root.findViewById(SLOTS[slot - 1][0]);
        TextView name = (TextView) root.findViewById(SLOTS[slot - 1][1]);
        PackageManager pm = getPackageManager();
        final String packageName = mPreferences.getString(slotKey(tab, slot), "");
        ApplicationInfo app = null;
        try {
            app = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // No app chosen, or the chosen app is gone: the slot shows as empty.
        }
        final boolean empty = app == null;
        if (empty) {
            icon.setImageResource(R.drawable.bg_gray);
            name.setText("");
        } else {
            icon.setImageDrawable(app.loadIcon(pm));
            name.setText(app.loadLabel(pm));
        }

        View.OnClickListener onClick = v -> {
            if (empty) {
                openPicker(tab, slot);
            } else {
                startActivity(pm.getLaunchIntentForPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            toggleDrawer(root);
        };
        View.OnLongClickListener onLongClick = v -> {
            openPicker(tab, slot);
            toggleDrawer(root);
            return true;
        };
        for (View view : new View[] {icon, name}) {
            view.setOnClickListener(onClick);
            view.setOnLongClickListener(onLongClick);
        }
    }

    private void openPicker(int tab, int slot) {
        Intent picker = new Intent(this, AppPickerActivity.class);
        picker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        picker.putExtra("TAB", tab);
        picker.putExtra("APP_SLOT", slot);
        startActivity(picker);
    }

    /**
     * Slides the drawer out from under the tab, or back. The root's tags hold whether it is open
     * and whether it is still sliding; a tap while it slides is ignored.
     */
    private void toggleDrawer(final View root) {
        if (Boolean.TRUE.equals(root.getTag(R.id.drawer_animating))) {
            return;
        }
        final boolean open = !Boolean.TRUE.equals(root.getTag(R.id.drawer_open));
        final View drawer = (View) root.findViewById(R.id.app_1_icon).getParent();
        drawer.setVisibility(View.VISIBLE);
        drawer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Hidden, the drawer sits one drawer width towards the tab's edge of the screen.
        float hidden = mRightSide ? drawer.getMeasuredWidth() : -drawer.getMeasuredWidth();
        if (open) {
            drawer.setTranslationX(hidden);
        }
        root.setTag(R.id.drawer_animating, true);
        drawer.animate()
                .translationX(open ? 0 : hidden)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        drawer.setVisibility(open ? View.VISIBLE : View.GONE);
                        root.setTag(R.id.drawer_open, open);
                        root.setTag(R.id.drawer_animating, false);
                    }
                });
    }

    private Notification buildNotification() {
        String channelId = getString(R.string.notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_description));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_content))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
    }
}
