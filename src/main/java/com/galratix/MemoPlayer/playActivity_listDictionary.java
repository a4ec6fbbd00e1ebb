/*
 * Shows a picker list of installed activities, either those that answer a search intent or those
 * shown in the home-screen launcher, and returns the chosen one's class and package name to the
 * caller through the activity result. onCreate queues the search loader, and the toggle button
 * swaps between the two loaders. Each loader runs on the main thread through the handler: it
 * queries the PackageManager, sorts the results by label, refills the shared apps list, and
 * installs a fresh adapter and click listener. The launcher loader uses the packageManager and
 * listView fields that the search loader sets, so the search loader must run first, as onCreate
 * arranges. A row tap sets RESULT_OK and finishes; onPause sets RESULT_CANCELED if no row was
 * chosen.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class playActivity_listDictionary extends Activity {
    private PackageManager packageManager;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Set only by a row tap, so that onPause does not overwrite the RESULT_OK answer with a
     * cancelled one.
     */
    private boolean resultSent;
    /**
     * Context handed to each new adapter for inflating rows; onResume sets it again to this
     * instance.
     */
    private Activity activity;

    // structure of a list entry
    public class AppInfo {
        private String activityName;
        private String appLabel;
        private String packageName;

        public String getActivityName() { return activityName; }
        public void setActivityName(String activityName) { this.activityName = activityName; }

        public String getAppLabel() { return appLabel; }
        public void setAppLabel(String appLabel) { this.appLabel = appLabel; }

        public String getPackageName() { return packageName; }
        public void setPackageName(String packageName) { this.packageName = packageName; }
    }

    /**
     * The one list that both loaders clear and refill; each new adapter holds this same list, so
     * the rows always show the last load.
     */
    ArrayList<AppInfo> apps = new ArrayList<>();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_list_item_single_choice_dictionary);

        activity = this;
        loadSearchActivities();
    }


    // switch between typical and more app
    public void togClick_typicalOrMore(View view) {
        // Checked shows the search handlers and unchecked shows the launcher entries, matching the
        // list onCreate loads first.
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            loadSearchActivities();
        } else {
            loadLauncherActivities();
        }
    }

    // handler that refreshes the Search/Launcher list
    private Handler handler = new Handler();
    // loads the installed launcher list
    private Runnable launcherLoader = new Runnable() {
        // Queries the activities that carry both ACTION_MAIN and CATEGORY_LAUNCHER, which are the
        // apps a home screen lists.
        @Override public void run() {
            // load all activities present in the system for ACTION_MAIN
            Intent intent = new Intent(Intent.ACTION_MAIN,null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Flags of 0 do not require CATEGORY_DEFAULT, so launcher entries without it still
            // appear.
            final List<ResolveInfo> installedActivities = packageManager.queryIntentActivities(intent, 0);
            // sort
            Collections.sort( installedActivities, new ResolveInfo.DisplayNameComparator( packageManager ));
            // add
            apps.clear();
            // Copies the activity class name, package name and visible label of each result, in
            // sorted order, into the shared list.
            for (int i = 0; i < installedActivities.size(); i++) {
                ResolveInfo installedActivity = installedActivities.get(i);
                AppInfo application = new AppInfo();
                application.setActivityName(installedActivity.activityInfo.name);
                application.setPackageName(installedActivity.activityInfo.applicationInfo.packageName.toString());
                application.setAppLabel(installedActivity.loadLabel(packageManager).toString());
                apps.add(application);
            }

            // list
            final AppListAdapter adapter = new AppListAdapter(activity, apps) {
                // Overrides only the label colour, so launcher rows can be told apart from search
                // rows; the rest of the row comes from the base adapter.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    // launcher entries show their label in light blue
                    ((TextView) row.findViewById(R.id.applabel))
                            .setTextColor(ContextCompat.getColor(playActivity_listDictionary.this.getApplicationContext(),
                            R.color.lightBlue));
                    return row;
                }
            };
            // A new listener is set on every load, so a tap is always read against the adapter
            // installed most recently.
            listView.setClickable(true);
            listView.setAdapter(adapter);
            // what happens when tapping one row of the list dialog
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent,View v,int position,long id){
                    //Items in the ListView
                    ListView lst = (ListView)parent;
                    // The adapter's getItem returns the AppInfo at that position, so the cast
                    // always holds.
                    final AppInfo appInfo = (AppInfo)lst.getItemAtPosition(position);

                    //Set row as selected
                    lst.setSelection(position);
                    lst.setSelected(true);

                    // the returned data object
                    Intent stringData = new Intent();
                    // the returned string is stored in a bundle
                    Bundle dataBundle = new Bundle();
                    // The caller reads these two keys to find the chosen activity; the search
                    // listener uses the same keys, so both lists return the same shape of result.
                    dataBundle.putString("key.appActivity", appInfo.activityName);
                    dataBundle.putString("key.appPackage", appInfo.packageName);
                    // the bundle is inserted into the intent
                    stringData.putExtras(dataBundle);

                    // activity ends with "my data item selected" result
                    setResult(RESULT_OK, stringData);
                    // Marked before finish so that the onPause that follows keeps RESULT_OK.
                    resultSent = true;
                    finish();
                }
            });

            adapter.notifyDataSetChanged();
            // Closes the spinner that loadLauncherActivities opened, now that the list is filled.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        }
    };

    // loads the installed search list
    private Runnable searchLoader = new Runnable() {
        @Override public void run() {
            // get installed apps
            packageManager = getPackageManager();
            // The first run of this loader sets packageManager and listView, which launcherLoader
            // uses without setting them itself.
            listView = (ListView)findViewById(R.id.listView);
            // query activities handling ACTION_SEARCH
            Intent search = new Intent(Intent.ACTION_SEARCH);
            // MATCH_DEFAULT_ONLY keeps only handlers that accept CATEGORY_DEFAULT, which are the
            // ones an implicit ACTION_SEARCH intent can start.
            final List<ResolveInfo> installedActivities = packageManager.queryIntentActivities(search, PackageManager.MATCH_DEFAULT_ONLY);
            // sort
            Collections.sort( installedActivities, new ResolveInfo.DisplayNameComparator(packageManager));
            // add
            apps.clear();
            for (int i = 0; i < installedActivities.size(); i++) {
                ResolveInfo installedActivity = installedActivities.get(i);
                AppInfo application = new AppInfo();
                application.setActivityName(installedActivity.activityInfo.name);
                application.setPackageName(installedActivity.activityInfo.applicationInfo.packageName.toString());
                application.setAppLabel(installedActivity.loadLabel(packageManager).toString());
                apps.add(application);
            }

            // list
            final AppListAdapter adapter = new AppListAdapter(activity, apps);
            listView.setClickable(true);
            listView.setAdapter(adapter);
            // what happens when tapping one row of the list dialog
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent,View v,int position,long id){
                    //Items in the ListView
                    ListView lst = (ListView)parent;
                    final AppInfo appInfo = (AppInfo)lst.getItemAtPosition(position);

                    //Set row as selected
                    lst.setSelection(position);
                    lst.setSelected(true);

                    // the returned data object
                    Intent stringData = new Intent();
                    // the returned string is stored in a bundle
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("key.appActivity", appInfo.activityName);
                    dataBundle.putString("key.appPackage", appInfo.packageName);
                    // the bundle is inserted into the intent
                    stringData.putExtras(dataBundle);

                    // activity ends with "my data item selected" result
                    setResult(RESULT_OK, stringData);
                    resultSent = true;
                    finish();
                }
            });

            adapter.notifyDataSetChanged();
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        }
    };

    /**
     * Opens a cancelable spinner and then queues searchLoader; the loader closes the spinner when
     * it finishes.
     */
    private void loadSearchActivities() {
        // Any earlier spinner is closed first, so quick toggling never leaves two dialogs on
        // screen.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = new ProgressDialog(playActivity_listDictionary.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Removing any pending run first keeps at most one searchLoader queued, however often the
        // toggle is pressed.
        handler.removeCallbacks(searchLoader);
        // With a delay of 0 the loader goes on the handler's queue and is not run inline, so the
        // spinner is shown before the query begins.
        handler.postDelayed(searchLoader, 0);
    }


    /**
     * The launcher counterpart of loadSearchActivities, with the same order: close the old
     * spinner, show a new one, queue one run of launcherLoader.
     */
    private void loadLauncherActivities() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = new ProgressDialog(playActivity_listDictionary.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        handler.removeCallbacks(launcherLoader);
        handler.postDelayed(launcherLoader, 0);
    }

    // definition of layout and actions for one adapter entry
    public class AppListAdapter extends BaseAdapter {
        /**
         * Holds the activity's apps list itself, not a copy, so the row count follows the latest
         * refill.
         */
        private List<AppInfo> items;
        private Context context;

        public AppListAdapter(Context context, List<AppInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the only id, so ids mean nothing across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already holds the inflated layout, so inflation happens only for new
            // rows; its three texts are overwritten below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate template
                convertView = inflater.inflate(R.layout.list_item_dictionary, parent, false);
            }

            // set item content in view
            TextView appactivity = (TextView) convertView.findViewById(R.id.appActivity);
            TextView applabel = (TextView) convertView.findViewById(R.id.applabel);
            TextView apppackage = (TextView) convertView.findViewById(R.id.appPackage);
            // Reads the same list that getCount measures, so any position the ListView asks for is
            // in range.
            final AppInfo appInfo = items.get(position);
            appactivity.setText(appInfo.getActivityName());
            applabel.setText(appInfo.getAppLabel());
            apppackage.setText(appInfo.getPackageName());

            return convertView;
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // activity is reassigned on each resume, so adapters built later keep a reference to this
        // instance.
        activity = this;
    }


    @Override
    public void onPause() {
        super.onPause();
        // stop handler
        handler.removeCallbacks(searchLoader);
        // Both loaders are dequeued so that no list load runs while the activity is paused.
        handler.removeCallbacks(launcherLoader);
        // close progress popup
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // transfer back
        if (!resultSent) {
            // the returned data object
            Intent stringData = new Intent();
            // the returned string is stored in a bundle
            Bundle dataBundle = new Bundle();
            // Without a row tap, the caller gets RESULT_CANCELED with one extra under
            // "key.StringData" holding an empty string, and no app keys.
            dataBundle.putString("key.StringData", "");
            // the bundle is inserted into the intent
            stringData.putExtras(dataBundle);

            // activity ends with a cancelled result
            setResult(RESULT_CANCELED, stringData);
        }
    }
}
