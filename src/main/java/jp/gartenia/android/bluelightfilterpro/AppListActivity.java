/*
 * Lists the device's launchable apps other than this one and lets the user pick a filter mode (0,
 * 1 or 2) for each, kept as an int per package name in the "app" preferences file. onCreate binds
 * the views and starts LoadAppsTask, which queries launcher activities on a worker thread, builds
 * AppEntry rows and the static adapter, then shows the list in onPostExecute. Tapping a row copies
 * its package, mode and icon into static fields and opens FilterSelectDialog 200 ms later. The
 * dialog reads those statics, writes the chosen mode to preferences and calls updateFilterState,
 * which swaps the row in the static adapter. The static fields are the only channel between the
 * adapter, the dialog and the static method.
 */
package jp.gartenia.android.bluelightfilterpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.AppEntry;

public class AppListActivity extends FragmentActivity {

    private SharedPreferences prefs = null;

    /**
     * Package of the last tapped row; the dialog uses it as the preferences key, so a row click
     * must set it before the dialog is shown.
     */
    static String selectedPackage = "test";
    /**
     * Mode of the tapped row (0, 1 or 2); the dialog reads it to mark a radio button, and
     * updateFilterState uses it as the row's new mode.
     */
    static int selectedFilter = 0;
    /**
     * Icon shown in the dialog preview; null until a row has been tapped.
     */
    static Drawable selectedIcon;

    /**
     * Rebuilt from scratch on each LoadAppsTask run and handed to the adapter.
     */
    List<AppEntry> apps = null;
    ListView listView = null;
    /**
     * Scratch field reused for each app's icon while loading.
     */
    Drawable icon = null;
    PackageManager packageManager;
    List<ResolveInfo> resolveInfos;
    ProgressBarCircularIndeterminate progressBar = null;
    TextView statusText;
    /**
     * Static so the static updateFilterState and the dialog can reach it; set by LoadAppsTask and
     * cleared in onDestroy.
     */
    static private AppAdapter appAdapter;

    /**
     * Static nested dialog that needs no activity reference: all its input comes from the static
     * selection fields, and its output goes to preferences and updateFilterState.
     */
    @SuppressLint("ValidFragment")
    public static class FilterSelectDialog extends DialogFragment {

        ImageView previewImage;
        ImageView filterImage0;
        ImageView filterImage1;
        ImageView filterImage2;
        MaterialRippleLayout filterRipple0;
        MaterialRippleLayout filterRipple1;
        MaterialRippleLayout filterRipple2;

        private SharedPreferences prefs;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Same "app" file the activity and adapter use, so a mode written here is what the
            // next LoadAppsTask run reads.
            prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            // requestFeature must come before setContentView; Android rejects window features
            // requested after content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_filter_select_applist);
            // A transparent window background leaves only the layout's own drawing visible instead
            // of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                previewImage = (ImageView) dialog.findViewById(R.id.select_imgview);
                filterRipple0 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple0);
                filterRipple1 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple1);
                filterRipple2 = (MaterialRippleLayout) dialog.findViewById(R.id.ripple2);

                filterImage0 = (ImageView) dialog.findViewById(R.id.select0_img);
                filterImage1 = (ImageView) dialog.findViewById(R.id.select1_img);
                filterImage2 = (ImageView) dialog.findViewById(R.id.select2_img);

                // At most one of the three checks matches; a value outside 0 to 2 leaves every
                // radio image as the layout defines it.
                if (selectedFilter == 0) {
                    filterImage0.setImageResource(R.mipmap.radio_on);
                    filterImage1.setImageResource(R.mipmap.radio_off);
                    filterImage2.setImageResource(R.mipmap.radio_off);
                }
                if (selectedFilter == 1) {
                    filterImage1.setImageResource(R.mipmap.radio_on);
                    filterImage0.setImageResource(R.mipmap.radio_off);
                    filterImage2.setImageResource(R.mipmap.radio_off);
                }
                if (selectedFilter == 2) {
                    filterImage2.setImageResource(R.mipmap.radio_on);
                    filterImage1.setImageResource(R.mipmap.radio_off);
                    filterImage0.setImageResource(R.mipmap.radio_off);
                }
                try {
                    previewImage.setImageDrawable(selectedIcon);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Order matters: selectedFilter is assigned before updateFilterState runs because
                // that method reads it as the new mode. apply() updates the in-memory preferences
                // at once and writes to disk in the background.
                filterRipple0.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        filterImage0.setImageResource(R.mipmap.radio_on);
                        filterImage1.setImageResource(R.mipmap.radio_off);
                        filterImage2.setImageResource(R.mipmap.radio_off);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(selectedPackage, 0);
                        editor.apply();
                        selectedFilter = 0;

                        updateFilterState();

                        // The 200 ms delay lets the radio change show before dismiss runs.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });
                // Same sequence as the first option, storing mode 1.
                filterRipple1.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        filterImage1.setImageResource(R.mipmap.radio_on);
                        filterImage0.setImageResource(R.mipmap.radio_off);
                        filterImage2.setImageResource(R.mipmap.radio_off);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(selectedPackage, 1);
                        editor.apply();
                        selectedFilter = 1;

                        updateFilterState();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });
                // Same sequence again, storing mode 2.
                filterRipple2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        filterImage2.setImageResource(R.mipmap.radio_on);
                        filterImage1.setImageResource(R.mipmap.radio_off);
                        filterImage0.setImageResource(R.mipmap.radio_off);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(selectedPackage, 2);
                        editor.apply();
                        selectedFilter = 2;

                        updateFilterState();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dismiss();
                            }
                        }, 200);
                    }
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
            return dialog;
        }


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Replaces the selected package's list entry with one carrying the new filter mode.
    public static void updateFilterState() {
        try {
            // The row count does not change inside the loop, so every row whose package matches is
            // replaced, including repeats when one package has several launcher activities.
            for (int i = 0; i < appAdapter.getCount(); i++) {
                if (selectedPackage.equals((appAdapter.getItem(i)).packageName)) {
                    Drawable icon = (appAdapter.getItem(i)).icon;
                    String label = (appAdapter.getItem(i)).label;
                    // Example: rows [A, B, C] with B selected at i = 1; inserting gives [A, B', B,
                    // C], and removing the old entry, now at i + 1, leaves [A, B', C].
                    appAdapter.insert(new AppEntry(icon, label, selectedFilter, selectedPackage), i);
                    appAdapter.remove(appAdapter.getItem(i + 1));
                }
            }
            // Calling this without an adapter, for example after onDestroy, throws inside the try
            // and is swallowed.
            appAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Inner task that writes the activity's fields (apps, resolveInfos, icon, appAdapter) from its
     * worker thread; only onPostExecute touches views.
     */
    public class LoadAppsTask extends AsyncTask<String, Integer, String> {
        private AppListActivity owner;
        public LoadAppsTask(AppListActivity owner) {
            this.owner = owner;
        }
        @Override
        protected String doInBackground(String... params) {

            try {
                apps = new ArrayList<AppEntry>();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
                // Sorting by display name first sets the order the loop sees; the placement rule
                // below then reorders rows that have a mode.
                Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
                if (resolveInfos != null) {
                    for (ResolveInfo ri : resolveInfos) {
                        try {
                            // Skips this app's own launcher entry.
                            if (!ri.activityInfo.packageName.equals(getPackageName())) {
                                String packageName = ri.activityInfo.packageName;
                                icon = null;
                                icon = ri.loadIcon(packageManager);
                                // A package seen for the first time is stored with mode 0, so
                                // later runs find it through contains().
                                if (!prefs.contains(packageName)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(packageName, 0);
                                    editor.apply();
                                    apps.add(new AppEntry(icon, ri.loadLabel(packageManager).toString(), 0, ri.activityInfo.packageName));
                                } else {
                                    // Mode-0 apps are appended in name order, while moded apps are
                                    // pushed to index 0 and end up in reverse name order. Example:
                                    // sorted A(1), B(0), C(2) builds [A], then [A, B], then [C, A,
                                    // B].
                                    if (prefs.getInt(packageName, 0) == 0) {
                                        apps.add(new AppEntry(icon, ri.loadLabel(packageManager).toString(), prefs.getInt(packageName, 0), ri.activityInfo.packageName));
                                    } else {
                                        // apps with a filter setting are listed first
                                        apps.add(0, new AppEntry(icon, ri.loadLabel(packageManager).toString(), prefs.getInt(packageName, 0), ri.activityInfo.packageName));
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // An app whose icon or label runs out of memory is skipped, not added,
                            // and loading goes on with the next one.
                            System.gc();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                // Created on the worker thread but only attached to the ListView in onPostExecute
                // on the UI thread; if anything above throws, appAdapter keeps its earlier value.
                appAdapter = new AppAdapter(getApplicationContext(), apps);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return "";
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread once loading ends, swapping the spinner and status text
                // for the list.
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                listView.setAdapter(appAdapter);

            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Row adapter; as an inner class it opens the activity's FragmentManager and writes the static
     * selection fields.
     */
    public class AppAdapter extends ArrayAdapter<AppEntry> {
        LayoutInflater inflater = null;
        Context context;
        /**
         * Shared across getView calls; each call reassigns it before using it.
         */
        ViewHolder holder;

        public AppAdapter(Context context, List<AppEntry> apps) {
            super(context, 0, apps);
            this.context = context;
            // Assigns the enclosing activity's prefs field, again pointing to the same "app" file.
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            try{
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            catch (Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only
                // when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.custom_layout2, parent, false);
                    holder = new ViewHolder();
                    holder.rowLayout = (MaterialRippleLayout) convertView.findViewById(R.id.set);
                    holder.iconImage = (ImageView) convertView.findViewById(R.id.image);
                    holder.labelText = (TextView) convertView.findViewById(R.id.text10);
                    holder.filterIcon = (ImageView) convertView.findViewById(R.id.image_filter);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final AppEntry entry = getItem(position);

                holder.iconImage.setImageDrawable(entry.icon);
                holder.labelText.setText(entry.label);
                // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether or
                // not a mode is set; mode 1 shows the on/off image and mode 2 the filter image.
                if (entry.filterMode == 0) {
                    holder.filterIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.filterIcon.setVisibility(View.VISIBLE);
                }
                if (entry.filterMode == 1) {
                    holder.filterIcon.setImageResource(R.mipmap.onoff_on);
                }
                if (entry.filterMode == 2) {
                    holder.filterIcon.setImageResource(R.mipmap.filter);
                }
                // Reattached on every bind so the listener captures this position's entry, not the
                // one a recycled row last showed.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Debounce: the first tap sets clickBusy, the dialog opens at 200 ms
                            // and the flag clears at 350 ms, so taps in between are ignored.
                            if (!clickBusy) {
                                clickBusy = true;

                                try {
                                    selectedIcon = entry.icon;
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                // Set before the delayed dialog is created because onCreateDialog
                                // reads these fields.
                                selectedFilter = entry.filterMode;
                                selectedPackage = entry.packageName;

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {

                                        FilterSelectDialog fragment = new FilterSelectDialog();

                                        fragment.show(getSupportFragmentManager(), "dialog");

                                    }
                                }, 200);

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        clickBusy = false;
                                    }
                                }, 350);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.getStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            MaterialRippleLayout rowLayout;
            ImageView iconImage;
            TextView labelText;
            ImageView filterIcon;
        }

        /**
         * Per-adapter tap guard, read and written only on the UI thread through click and handler
         * callbacks.
         */
        boolean clickBusy = false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list_activity);

        // Same "app" preferences file the adapter and dialog open.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBar1);
        statusText = (TextView) findViewById(R.id.text1);
        packageManager = getPackageManager();

        new LoadAppsTask(this).execute("Test");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the activity's exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it does not outlive the activity; a later
        // updateFilterState then fails inside its own try.
        appAdapter = null;
    }
}
