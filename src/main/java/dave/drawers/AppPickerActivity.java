/*
 * Lists installed apps that have a launcher entry and lets the user pick one for a slot in
 * TabService. onCreate reads the slot and tab numbers from the launching intent. LoadAppsTask then
 * gathers and sorts the apps off the main thread and hands them to refresh, which shows them in a
 * three-column grid. A tap comes back through onClick, which sends the chosen ApplicationInfo to
 * TabService with the same slot and tab numbers and closes the picker.
 */
package dave.drawers;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPickerActivity extends AppCompatActivity implements AppPickerAdapter.AppPickerListener {

    private RecyclerView mList;
    /**
     * Slot and tab default to -1 when the launching intent lacks the extra. They are only
     * forwarded to TabService and never checked here.
     */
    private int mAppSlot;
    private int mTab;
    public static final String PICKED_APP = "picked_app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_picker);

        Intent intent = getIntent();
        mAppSlot = intent.getIntExtra("APP_SLOT", -1);
        mTab = intent.getIntExtra("TAB", -1);

        Log.i("DAVETEST", "appPicker tab #: " + mTab);
        Log.i("DAVETEST", "appPicker app #: " + mAppSlot);

        mList = (RecyclerView) findViewById(R.id.list);
        // Package queries run on a background thread, and the grid stays empty until onPostExecute
        // calls refresh.
        new LoadAppsTask().execute();

    }

    private void refresh(List<ApplicationInfo> apps) {
        // The activity is the click listener, so a tap in the adapter lands in onClick below.
        AppPickerAdapter adapter = new AppPickerAdapter(this, apps);
        mList.setAdapter(adapter);
        mList.setLayoutManager(new GridLayoutManager(this, 3));
    }

    @Override
    public void onClick(ApplicationInfo appInfo) {
        Intent i = new Intent(this, TabService.class);
        i.putExtra("selected_app", appInfo);
        i.putExtra("APP_SLOT", mAppSlot);
        i.putExtra("TAB", mTab);
        // The app reaches TabService as a service start. The picker sets no activity result and
        // finishes right after.
        startService(i);
        finish();
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {

        @Override
        protected List<ApplicationInfo> doInBackground(Void... voids) {

            final PackageManager pm = getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            // Names are collected as a set, so a package with several launcher activities is
            // listed once.
            Set<String> packages = new HashSet<>(0);
            List<ApplicationInfo> apps = new ArrayList<>(0);

            for (ResolveInfo info : appList) {
                packages.add(info.activityInfo.packageName);
            }

            for (String pkgName : packages) {
                try {
                    // A package removed between the query and this lookup throws
                    // NameNotFoundException and is skipped.
                    apps.add(pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA));
                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            // The list is sorted by label before the placeholder is added, so the placeholder
            // always comes last. With no launcher apps, the list holds only the placeholder.
            Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
            ApplicationInfo a = new ApplicationInfo();
            // The adapter recognises this entry by the label it yields and shows it without an
            // icon.
            a.packageName = "EMPTY SLOT";
            apps.add(a);
                return apps;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> apps) {
            refresh(apps);
        }
    }
}
