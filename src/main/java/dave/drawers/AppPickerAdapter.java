/*
 * Binds a list of ApplicationInfo entries to grid cells that show each app's label and icon. Icons
 * load off the main thread, with one BitmapWorkerTask per bind. Tapping a cell's layout forwards
 * that entry to the AppPickerListener given in the constructor. activeTasks links each holder to
 * its latest icon task, so onViewRecycled can cancel that task when the cell is reused. The list
 * is held by reference, so its size and order are what getItemCount and onBindViewHolder see.
 */
package dave.drawers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPickerAdapter extends RecyclerView.Adapter<AppPickerAdapter.ViewHolder> {

    private List<ApplicationInfo> mDataSet;
    private final AppPickerListener mListener;
    /**
     * Keyed by holder. A rebind puts the new task over the old entry, so only the latest task for
     * each holder can be cancelled from here.
     */
    private final Map<ViewHolder, BitmapWorkerTask> activeTasks = new HashMap<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;
        public final ImageView imageView;
        public final RelativeLayout relativeLayout;


        public ViewHolder(View v) {
            super(v);
            // This listener only logs. The click that picks an app is set on relativeLayout in
            // onBindViewHolder.
            v.setOnClickListener(view -> {
                Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
            });
            textView = (TextView) v.findViewById(R.id.app_name);
            imageView = (ImageView) v.findViewById(R.id.app_image);
            relativeLayout = (RelativeLayout) v.findViewById(R.id.app_layout);
        }
    }

    public AppPickerAdapter(AppPickerListener listener, List<ApplicationInfo> dataSet) {
        mListener = listener;
        mDataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_app, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ApplicationInfo appInfo = mDataSet.get(position);
        // The PackageManager comes from the view's context, so the adapter keeps no Context of its
        // own.
        PackageManager pm = holder.textView.getContext().getPackageManager();

        holder.textView.setText(pm.getApplicationLabel(appInfo).toString());

        // The placeholder entry from AppPickerActivity has packageName "EMPTY SLOT" and no label
        // resource, so its label falls back to that name. It gets a transparent image and no icon
        // task.
        if (pm.getApplicationLabel(appInfo).toString().equals("EMPTY SLOT")) {
            holder.imageView.setImageResource(android.R.color.transparent);
        } else {
            // The task holds the ImageView only weakly and receives the entry through execute.
            BitmapWorkerTask task = new BitmapWorkerTask(holder.imageView, pm);
            task.execute(appInfo);
            activeTasks.put(holder, task);
        }

        // The lambda captures this position's entry, and each rebind replaces the listener, so a
        // reused cell reports its current app.
        holder.relativeLayout.setOnClickListener(view -> {
            mListener.onClick(appInfo);
        });

    }


    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        BitmapWorkerTask task = activeTasks.get(holder);
        if (task != null && !task.isCancelled()) {
            // cancel(true) may interrupt the icon load in progress. A cancelled task's icon is
            // never drawn, so a reused cell does not show its previous app's icon.
            task.cancel(true);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    interface AppPickerListener {
        void onClick(ApplicationInfo appInfo);
    }

    private class BitmapWorkerTask extends AsyncTask<ApplicationInfo, Void, Drawable> {
        /**
         * A weak reference lets a discarded ImageView be collected while its icon is still
         * loading.
         */
        private final WeakReference<ImageView> imageViewReference;
        private ApplicationInfo data = null;
        private PackageManager pm;

        BitmapWorkerTask(ImageView imageView, PackageManager pm) {
            imageViewReference = new WeakReference<>(imageView);
            this.pm = pm;
        }

        @Override
        protected Drawable doInBackground(ApplicationInfo... params) {
            data = params[0];
            // If the view is already gone, the icon is not loaded and null is returned, which
            // onPostExecute ignores.
            return imageViewReference.get() == null ? null : data.loadIcon(pm);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A task cancelled by onViewRecycled discards its result, so an icon from an earlier
            // entry never lands on a reused cell.
            if (isCancelled()) {
                drawable = null;
            }

            // The reference is read again here because the view may have been collected since
            // doInBackground ran.
            if (imageViewReference.get() != null && drawable != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }

    }

    private static final String TAG = "AppPickerAdapter";
}
