/*
 * Shows a bottom tab bar and swaps one of four fragments (property selection, details, inspections
 * or incidents) into the propertyDetails container for the property the signed-in user has chosen.
 * The chosen property's id and name live in default shared preferences under keys prefixed with
 * the user's raw id, so showContent, changeFragment and onNavigationDrawerItemSelected all read
 * and write the same per-user values. Progress and smart sync overlays are added over
 * android.R.id.content, and a local broadcast received while resumed brings up the smart sync
 * overlay. Fragment callbacks either open a detail activity with the property id and name as
 * extras or show a toast, and the options menu and title follow whichever of the no-data view,
 * sync overlay or tab content is showing.
 */
package com.velvivo.ui.property;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.action.CompletedActionsActivity;
import com.velvivo.ui.action.OutstandingActionsActivity;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.inspection.CompletedInspectionsActivity;
import com.velvivo.ui.inspection.InProgressInspectionsActivity;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.ui.inspection.ScheduledInspectionsActivity;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;
import com.velvivo.ui.property.fragments.PropertyDetailsFragment;
import com.velvivo.ui.property.fragments.PropertyIncidentsFragment;
import com.velvivo.ui.property.fragments.PropertyInspectionsFragment;
import com.velvivo.ui.property.fragments.PropertySelectionFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;
import com.velvivo.util.Utils;

import timber.log.Timber;

public class PropertyActivity extends AbstractBaseActivity implements PropertySelectionFragment.PropertySelectionCallBack,
        PropertyDetailsFragment.OnPropertyDetailsInteraction, PropertyInspectionsFragment.OnPropertyInspectionsInteraction,
        PropertyIncidentsFragment.OnPropertyIncidentsInteraction, ProgressFragment.ProgressCallbacks, SmartSyncPropFragment.ISmartSyncCallback,
        InconsistencyErrorsCallbacks, View.OnClickListener {

    /**
     * Name of the selected property, used as the action bar title and passed to tab fragments. It
     * is reloaded from preferences in onCreate, showContent and changeFragment and overwritten on
     * selection, so the literal here only lasts until onCreate runs.
     */
    public String mPropertyName = "Property Details";
    private static final String TAG = "PropertyActivity";
    private static final String EXTRA_EXIT = "EXTRA_EXIT";
    /**
     * Suffix of a per-user preference key: the stored key is the user raw id followed by this
     * text, so user 42 reads and writes "42" + this constant. Changing the literal leaves names
     * stored under the old key unreadable.
     */
    private static final String STATE_PROPERTY_NAME = "STATE_PROPERY_NAME";
    /**
     * Same per-user key scheme for the selected property id, stored as a long; -1 means no
     * property is selected.
     */
    private static final String STATE_PROPERTY_ID = "STATE_PROPERTY_ID";
    /**
     * Tag of a no-data fragment; this class only looks it up and removes it from the fragment
     * manager.
     */
    private static final String TAG_NO_DATA = "TAG_NO_DATA";
    private View mPropertyDetailsView;
    private View mNoDataView;
    /**
     * True when the last selection was id -1. While true, checkNoDataDisplay changes nothing, so
     * the no-data view stays up on every tab.
     */
    private boolean mNoPropertySynced;
    /**
     * True unless the per-user "incident_selected" preference is set; decides whether the
     * incidents tab shows the no-data view or the container.
     */
    private boolean mShowNoDataForIncidents;

    /**
     * Set by onCreateOptionsMenu: true for the main and no-data menus, false for the smart sync
     * menu. addProgressFragment reads it to pick the overlay title, so it must be assigned
     * (onCreate sets false) before any unboxing.
     */
    private Boolean mIsTabView;
    /**
     * True on a fresh start and after the sync overlay is removed, until showContent clears it;
     * while true the progress overlay in tab view gets an empty title.
     */
    private Boolean mIsLogin;
    private LinearLayout mNavigationBar;

    private LinearLayout mPropertySelectionLayout;
    private ImageView mPropertySelectionIcon;
    private Button mPropertySelectionButton;

    private LinearLayout mPropertyDetailsLayout;
    private ImageView mPropertyDetailsIcon;
    private Button mPropertyDetailsButton;

    private LinearLayout mPropertyInspectionsLayout;
    private ImageView mPropertyInspectionsIcon;
    private Button mInspectionsButton;

    private LinearLayout mPropertyIncidentsLayout;
    private ImageView mPropertyIncidentsIcon;
    private Button mIncidentsButton;

    /**
     * Tab currently highlighted and the one changeFragment builds. deselectTab repaints this tab,
     * so it has to be updated after deselectTab and before changeFragment; a switch on null would
     * throw, which is why onCreate sets it first.
     */
    private TabBarState mTabSelected;
    /**
     * One constant per tab in the bottom bar; changeFragment, deselectTab and the help menu each
     * switch on it.
     */
    public enum TabBarState {
        PROPERTY_SELECTION,
        PROPERTY_DETAILS,
        INSPECTIONS,
        INCIDENTS
    }

    /**
     * Matches only the smart sync action. The receiver is registered in onResume and unregistered
     * in onPause, so broadcasts sent while paused are not delivered here.
     */
    private final IntentFilter mIntentFilter =
            new IntentFilter("com.velvivo.service.broadcast.ACTION_SHOW_SMARTSYNC");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds a single action, so the default branch below only logs.
            final String action = intent.getAction();
            switch (action) {
                case "com.velvivo.service.broadcast.ACTION_SHOW_SMARTSYNC":
                    showSmartSyncFragment();
                    break;
                default:
                    Log.e(TAG, "Unknown Action from broadcast received in Property Activity.");
            }
        }
    };

    /**
     * Creates an intent for the PropertyActivity that makes it finish right away, unless it was launched from history.
     *
     * @param context The context to which we are building the PropertyActivity
     * @return an intent to start the PropertyActivity with the exit extra set.
     */
    public static Intent getWithFinishIntent(Context context) {
        Intent intent = new Intent(context, PropertyActivity.class);
        // onCreate reads this extra and finishes at once unless the launch came from recents.
        intent.putExtra(EXTRA_EXIT, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exit check runs before setContentView so a finishing instance never inflates views; the
        // return stops the rest of setup. Example: extra true and launched-from-history flag clear
        // gives 0 for the mask test, so it finishes; with the flag set the extra is ignored and
        // the activity builds normally.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_EXIT, false) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Must be set before deselectTab below, which switches on this field.
        mTabSelected = TabBarState.PROPERTY_DETAILS;
        mPropertyDetailsView = findViewById(R.id.propertyDetails);
        mNoDataView = findViewById(R.id.no_data);
        mNavigationBar = (LinearLayout) findViewById(R.id.navigation_bar);
        mPropertySelectionLayout = (LinearLayout) findViewById(R.id.property_selection_layout);
        mPropertySelectionIcon = (ImageView) findViewById(R.id.property_selection_icon);
        mPropertySelectionButton = (Button) findViewById(R.id.property_selection_tab);
        mPropertyDetailsLayout = (LinearLayout) findViewById(R.id.property_details_layout);
        mPropertyDetailsIcon = (ImageView) findViewById(R.id.property_details_icon);
        mPropertyDetailsButton = (Button) findViewById(R.id.property_details_tab);
        mPropertyInspectionsLayout = (LinearLayout) findViewById(R.id.property_inspections_layout);
        mPropertyInspectionsIcon = (ImageView) findViewById(R.id.property_inspections_icon);
        mInspectionsButton = (Button) findViewById(R.id.inspections_tab);
        mPropertyIncidentsLayout = (LinearLayout) findViewById(R.id.property_incidents_layout);
        mPropertyIncidentsIcon = (ImageView) findViewById(R.id.property_incidents_icon);
        mIncidentsButton = (Button) findViewById(R.id.incidents_tab);
        mIsTabView = false;
        mIsLogin = false;

        // -1 is the fallback when no user id is stored, so keys are then prefixed with "-1".
        final Long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        mPropertyName = PreferenceManager.getDefaultSharedPreferences(this).getString(userId + STATE_PROPERTY_NAME, getString(R.string.label_property_details));

        // deselectTab paints the details tab in unselected colours, then setButtonSelected
        // repaints it as selected; reversing the two would leave it looking unselected.
        deselectTab();
        setButtonSelected(mPropertyDetailsButton, mPropertyDetailsLayout, mPropertyDetailsIcon);
        setOnClickListeners();
        // Only on a fresh start; after recreation the saved state exists and the login step is not
        // added again.
        if (savedInstanceState == null) {
            addLogin();
            mIsLogin = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the receiver is only active while the activity
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                mIntentFilter);
        // The resolved height is only logged. When the theme attribute does not resolve, the
        // height stays 0.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        Timber.d("Action bar height: %d", actionBarHeight);
        final Long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        // Hides the incidents tab on every resume as well as in showContent.
        checkForAccidentModule(userId);

        // Sends the hide action as a local broadcast rather than removing any fragment directly.
        hideProgressFragment();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void hideContent() {
        // Clears the tab fragment, any no-data fragment and the sync overlay in one transaction.
        // Removing the sync overlay marks login state so the next progress overlay has an empty
        // title.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.propertyDetails);
        Fragment noDataFragment = getSupportFragmentManager().findFragmentByTag(TAG_NO_DATA);
        Fragment syncFragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.remove(fragment);
        }
        if (noDataFragment != null) {
            transaction.remove(noDataFragment);
        }
        if (syncFragment != null) {
            transaction.remove(syncFragment);
            mIsLogin = true;
        }
        transaction.commit();
    }

    @Override
    protected void setLogin() {
        mIsLogin = true;
    }

    @Override
    protected void showContent() {
        // Rebuilds the content for the stored selection: removes the current tab fragment,
        // resolves the property id (falling back to the user's first property), resets to the
        // details tab and finally records the selection so the no-data view matches.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.propertyDetails);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.remove(fragment);
        }
        final Long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        mPropertyName = PreferenceManager.getDefaultSharedPreferences(this).getString(userId + STATE_PROPERTY_NAME, getString(R.string.label_property_details));
        long mPropertyId;
        try {
            // getLong throws ClassCastException when the value was stored as an Integer; the catch
            // reads it as an int and rewrites it as a long so the next getLong succeeds.
            mPropertyId = PreferenceManager.getDefaultSharedPreferences(this).getLong(userId + STATE_PROPERTY_ID, -1);
        } catch (ClassCastException e) {
            // older versions stored the property id as an int
            mPropertyId = PreferenceManager.getDefaultSharedPreferences(this).getInt(userId + STATE_PROPERTY_ID, -1);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(userId + STATE_PROPERTY_ID, mPropertyId).apply();
        }

        // No property stored. findDefault writes the alphabetically first one and both values are
        // read back; if the user has none, nothing is written and the id stays -1, which
        // onNavigationDrawerItemSelected turns into the no-data view.
        if (mPropertyId == -1) {
            findDefault(userId);
            mPropertyName = PreferenceManager.getDefaultSharedPreferences(this).getString(userId + STATE_PROPERTY_NAME, getString(R.string.label_property_details));
            mPropertyId = PreferenceManager.getDefaultSharedPreferences(this).getLong(userId + STATE_PROPERTY_ID, -1);
        }

        checkForAccidentModule(userId);
        // Refreshes the incidents no-data flag before any tab is shown.
        setUpIncidentsNoData();
        deselectTab();
        setButtonSelected(mPropertyDetailsButton, mPropertyDetailsLayout, mPropertyDetailsIcon);
        mTabSelected = TabBarState.PROPERTY_DETAILS;
        // changeFragment reads the same preferences just resolved, so the details fragment gets
        // this id and name.
        changeFragment();
        mIsLogin = false;
        // Re-stores the resolved id and name, sets the title and toggles the no-data view; with id
        // -1 the container is hidden.
        onNavigationDrawerItemSelected(mPropertyId, mPropertyName);

    }

    private void checkForAccidentModule(Long userId) {
        // Called from onResume and showContent, so the incidents tab is hidden each time either
        // runs.
        mPropertyIncidentsLayout.setVisibility(View.GONE);
    }

    private void setUpIncidentsNoData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Key is "incident_selected" followed by the user raw id; with no stored flag the default
        // false makes the no-data flag true.
        mShowNoDataForIncidents = !sharedPreferences.getBoolean("incident_selected" + sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1), false);
    }


    private void findDefault(Long userId) {
        // Properties of the given user, sorted by name ignoring case, so "apple" comes before
        // "Bravo"; only the first row is used.
        Cursor properties = getContentResolver().query(PropertiesTable.CONTENT_URI, new String[]{"_id", "id", "name"}, "user_id=?", new String[]{String.valueOf(userId)}, "name COLLATE NOCASE ASC");
        // Empty result writes nothing, leaving the stored id at -1; the cursor is closed either
        // way.
        if (properties != null && properties.getCount() > 0) {
            properties.moveToFirst();
            final PropertiesTable propertiesTable = new PropertiesTable(properties);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(userId + STATE_PROPERTY_ID, propertiesTable.getId()).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(userId + STATE_PROPERTY_NAME, propertiesTable.getName()).apply();
        }
        if (properties != null) {
            properties.close();
        }
    }

    @Override
    protected void addProgressFragment() {
        // Chooses the progress overlay title before adding it. Example: tab view with the sync
        // overlay visible gives the smart sync label; tab view during login gives ""; tab view
        // otherwise gives mPropertyName.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProgressFragment mProgressFragment = ProgressFragment.newInstance();
        Fragment smartSyncFragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
        // Only decides the title when mIsTabView is false, since in tab view the branches below
        // overwrite it.
        if (mNoDataView.getVisibility() == View.VISIBLE) {
            mProgressFragment.mPropertyName = "";
        }
        if (mIsTabView) {
            if (smartSyncFragment != null && smartSyncFragment.isVisible()) {
                mProgressFragment.mPropertyName = getString(R.string.smart_sync);

            } else if (mIsLogin) {
                mProgressFragment.mPropertyName = "";
            } else {
                mProgressFragment.mPropertyName = mPropertyName;
            }
        }
        // The overlay reports back through this activity's progress and inconsistency callbacks.
        mProgressFragment.setProgressCallbacks(this);
        mProgressFragment.setInconsistencyErrorsCallbacks(this);
        // Added without a tag over the whole content area, covering the tab bar;
        // showSmartSyncFragment finds it by container id.
        ft.add(android.R.id.content, mProgressFragment);
        ft.commit();
    }

    @Override
    public void onNavigationDrawerItemSelected(long selectedProperty, String propertyName) {
        // Stores the selection under the per-user keys so showContent and changeFragment read it
        // later.
        final Long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(userId + STATE_PROPERTY_ID, selectedProperty).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(userId + STATE_PROPERTY_NAME, propertyName).apply();
        mPropertyName = propertyName;
        // Id -1 hides the container and shows the no-data view, and marks mNoPropertySynced so tab
        // clicks keep it that way.
        mPropertyDetailsView.setVisibility(selectedProperty == -1 ? View.GONE : View.VISIBLE);
        mNoDataView.setVisibility(selectedProperty == -1 ? View.VISIBLE : View.GONE);
        mNoPropertySynced = selectedProperty == -1;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment noDataFragment = getSupportFragmentManager().findFragmentByTag(TAG_NO_DATA);
        VelviVoApp.setupActionBar(this, "Selection", propertyName);

        // The transaction is committed only when a no-data fragment is present to remove.
        if (noDataFragment != null) {
            ft.remove(noDataFragment);
            ft.commit();
        }
    }

    @Override
    public void showSmartSync() {
        // Clears all content fragments first, then starts a sync through the inherited sync
        // method.
        hideContent();
        sync(true, true, false);
    }

    private void setOnClickListeners(){
        // Both the tab's layout and its button route to onClick, so tapping either selects the
        // tab.
        mPropertySelectionLayout.setOnClickListener(this);
        mPropertySelectionButton.setOnClickListener(this);

        mPropertyDetailsLayout.setOnClickListener(this);
        mPropertyDetailsButton.setOnClickListener(this);

        mPropertyInspectionsLayout.setOnClickListener(this);
        mInspectionsButton.setOnClickListener(this);

        mPropertyIncidentsLayout.setOnClickListener(this);
        mIncidentsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Repaints the previously selected tab before mTabSelected changes; after this the field
        // still names the old tab.
        deselectTab();
        switch (view.getId()) {
            case R.id.property_selection_tab:
            case R.id.property_selection_layout:
                setButtonSelected(mPropertySelectionButton, mPropertySelectionLayout, mPropertySelectionIcon);
                mTabSelected = TabBarState.PROPERTY_SELECTION;
                // Only the incidents case passes true, because only that tab may show the no-data
                // view while a property is selected.
                checkNoDataDisplay(false);
                changeFragment();
                break;
            case R.id.property_details_tab:
            case R.id.property_details_layout:
                setButtonSelected(mPropertyDetailsButton, mPropertyDetailsLayout, mPropertyDetailsIcon);
                mTabSelected = TabBarState.PROPERTY_DETAILS;
                checkNoDataDisplay(false);
                changeFragment();
                break;
            case R.id.inspections_tab:
            case R.id.property_inspections_layout:
                setButtonSelected(mInspectionsButton, mPropertyInspectionsLayout, mPropertyInspectionsIcon);
                mTabSelected = TabBarState.INSPECTIONS;
                checkNoDataDisplay(false);
                changeFragment();
                break;
            case R.id.incidents_tab:
            case R.id.property_incidents_layout:
                setButtonSelected(mIncidentsButton, mPropertyIncidentsLayout, mPropertyIncidentsIcon);
                mTabSelected = TabBarState.INCIDENTS;
                checkNoDataDisplay(true);
                changeFragment();
                break;
            default:
                Log.e(TAG, "Unknown Tab Button Pressed");
        }
    }

    /**
     * Does nothing while no property is synced. Otherwise: incidents tab with
     * mShowNoDataForIncidents true shows the no-data view, and every other case shows the
     * container.
     */
    private void checkNoDataDisplay(boolean incidentsTab) {
        if (!mNoPropertySynced) {
            if (incidentsTab) {
                if (mShowNoDataForIncidents) {
                    mPropertyDetailsView.setVisibility(View.GONE);
                    mNoDataView.setVisibility(View.VISIBLE);
                } else {
                    mPropertyDetailsView.setVisibility(View.VISIBLE);
                    mNoDataView.setVisibility(View.GONE);
                }
            } else {
                mPropertyDetailsView.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.GONE);
            }
        }
    }

    private void setButtonSelected(Button button, LinearLayout layout, ImageView icon){
        // Selected style: light grey background and black icon and text; deselectTab restores dark
        // blue and white for the previous tab only.
        layout.setBackgroundColor(getResources().getColor(R.color.light_gray));
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
        button.setTextColor(getResources().getColor(R.color.black));

    }
    private void deselectTab() {
        // Repaints only the tab named by mTabSelected, so onClick must call this before updating
        // the field.
        switch (mTabSelected) {
            case PROPERTY_SELECTION:
                mPropertySelectionLayout.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                ImageViewCompat.setImageTintList(mPropertySelectionIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                mPropertySelectionButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case PROPERTY_DETAILS:
                mPropertyDetailsLayout.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                ImageViewCompat.setImageTintList(mPropertyDetailsIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                mPropertyDetailsButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case INSPECTIONS:
                mPropertyInspectionsLayout.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                ImageViewCompat.setImageTintList(mPropertyInspectionsIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                mInspectionsButton.setTextColor(getResources().getColor(R.color.white));
                break;
            case INCIDENTS:
                mPropertyIncidentsLayout.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                ImageViewCompat.setImageTintList(mPropertyIncidentsIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                mIncidentsButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    private void changeFragment() {
        // Reads the id and name fresh from preferences; the name defaults to "" here rather than
        // the label used in onCreate and showContent.
        final Long userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        mPropertyName = PreferenceManager.getDefaultSharedPreferences(this).getString(userId + STATE_PROPERTY_NAME, "");
        long mPropertyId;
        try {
            mPropertyId = PreferenceManager.getDefaultSharedPreferences(this).getLong(userId + STATE_PROPERTY_ID, -1);
        } catch (ClassCastException e) {
            // older versions stored the property id as an int
            mPropertyId = PreferenceManager.getDefaultSharedPreferences(this).getInt(userId + STATE_PROPERTY_ID, -1);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(userId + STATE_PROPERTY_ID, mPropertyId).apply();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace keeps exactly one tab fragment in the container. Only the selection fragment
        // also gets the user id, and the inspections and incidents fragments get the id alone.
        switch (mTabSelected) {
            case PROPERTY_SELECTION:
                transaction.replace(R.id.propertyDetails, PropertySelectionFragment.newInstance(userId, mPropertyId, mPropertyName));
                break;
            case PROPERTY_DETAILS:
                transaction.replace(R.id.propertyDetails, PropertyDetailsFragment.newInstance(mPropertyId, mPropertyName));
                break;
            case INSPECTIONS:
                transaction.replace(R.id.propertyDetails, PropertyInspectionsFragment.newInstance(mPropertyId));
                break;
            case INCIDENTS:
                transaction.replace(R.id.propertyDetails, PropertyIncidentsFragment.newInstance(mPropertyId));
                break;
            default:
                Log.e(TAG, "Unknown Tab Button Pressed");
        }
        // The commit is asynchronous, so the new fragment is attached later, not when this method
        // returns.
        transaction.commit();
    }

    private void showSmartSyncFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // findFragmentById returns the most recently added fragment in that container; it is
        // removed only when it is the progress overlay.
        Fragment progressFragment = fm.findFragmentById(android.R.id.content);
        if (progressFragment instanceof ProgressFragment) {
            ft.remove(progressFragment);
        }
        SmartSyncPropFragment smartSyncPropFragment = new SmartSyncPropFragment();
        smartSyncPropFragment.setIsFromLogin(true);
        // Tagged so hideContent, addProgressFragment, onCreateOptionsMenu and
        // onOptionsItemSelected can find it.
        ft.add(android.R.id.content, smartSyncPropFragment, "SMART_SYNC_PROP_FRAGMENT_TAG");

        ft.commit();
        // Rebuilds the menu so onCreateOptionsMenu can pick the smart sync menu and title.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportFragmentManager().findFragmentById(R.id.propertyDetails);
        Fragment smartSyncFragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
        // Checks run in order: a visible no-data view wins over the sync overlay, which wins over
        // the main menu. Each branch also sets mIsTabView for addProgressFragment.
        if (mNoDataView.getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.no_data, menu);
            VelviVoApp.setupActionBar(this, getString(R.string.selection), "");
            mIsTabView = true;
            return true;
        } else if (smartSyncFragment != null && smartSyncFragment.isVisible()) {
            getMenuInflater().inflate(R.menu.smart_sync, menu);
            VelviVoApp.setupActionBar(this, null, getString(R.string.smart_sync));
            mIsTabView = false;
            return true;
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
            VelviVoApp.setupActionBar(this, getString(R.string.selection), mPropertyName);
            mIsTabView = true;
            // Only the main menu defers to the superclass for the return value; the other two
            // branches return true.
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Adjust the action bar title width to the orientation, on phones only
        if (Utils.isDevicePhone()) {
            // The title gets a fixed width by orientation: 300 dp converted to pixels in
            // landscape, 130 dp otherwise; on non-phones it is left unchanged.
            int orientation = getResources().getConfiguration().orientation;
            TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
            int width = 0;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                width = (int) Utils.convertDpToPixel(300.0f, this);
                actionBarTitle.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else
            {
                width = (int) Utils.convertDpToPixel(130.0f, this);
                actionBarTitle.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home starts smart sync, refresh calls sync with all flags false, and help picks an
            // image as below.
            case android.R.id.home:
                showSmartSync();
                return true;
            case R.id.action_refresh:
                sync(false, false, false);
                return true;
            case R.id.action_help:
                Fragment syncFragment = getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
                // Help image follows what is showing: sync overlay first, then the tab; the
                // incidents tab falls into the else branch and reuses the property details image.
                // With neither present, break hands the item to the superclass.
                if (syncFragment != null && syncFragment.isVisible()) {
                    showHelp(R.drawable.help_smart_sync);
                    return true;
                }
                else if (getSupportFragmentManager().findFragmentById(R.id.propertyDetails) != null) {
                    if (mTabSelected == TabBarState.PROPERTY_SELECTION){
                        showHelp(R.drawable.help_property_selection);
                        return true;
                    } else if (mTabSelected == TabBarState.PROPERTY_DETAILS) {
                        showHelp(R.drawable.help_property_details);
                        return true;
                    } else if (mTabSelected == TabBarState.INSPECTIONS) {
                        showHelp(R.drawable.help_property_inspections);
                        return true;
                    } else {
                        showHelp(R.drawable.help_property_details);
                        return true;
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIncident(PropertiesTable propertiesTable) {
        // Incidents only show toasts; a null table gives the error text, any other table the
        // placeholder text.
        if (propertiesTable == null) {
            Toast.makeText(this, "can not start new inspection without PropertyTable", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Link will be implemented in future work", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNewInspection(PropertiesTable propertiesTable) {
        if (propertiesTable == null) {
            Toast.makeText(this, "can not start new inspection without PropertyTable", Toast.LENGTH_SHORT).show();
        } else {
            // Starts an inspection for the property's id with type NONE.
            InspectionActivity.startIntent(this, propertiesTable.getId(), InspectionsTable.InspectionType.NONE);
        }
    }

    @Override
    public void onShowInProgressInspections(PropertiesTable propertiesTable) {
        // These handlers open their activity through startIntentForClass, which also handles a
        // null table.
        startIntentForClass(InProgressInspectionsActivity.class, propertiesTable);
    }


    @Override
    public void onShowScheduledInspections(PropertiesTable propertiesTable) {
        startIntentForClass(ScheduledInspectionsActivity.class, propertiesTable);
    }


    @Override
    public void onShowCompletedInspections(PropertiesTable propertiesTable) {
        startIntentForClass(CompletedInspectionsActivity.class, propertiesTable);
    }

    /**
     * @param propertiesTable
     * Shows the outstanding actions activity.
     */
    @Override
    public void onShowOutstandingActions(PropertiesTable propertiesTable) {
        startIntentForClass(OutstandingActionsActivity.class, propertiesTable);
    }

    /**
     * @param propertiesTable
     * Shows the completed actions activity.
     */
    @Override
    public void onShowCompletedActions(PropertiesTable propertiesTable) {
        startIntentForClass(CompletedActionsActivity.class, propertiesTable);
    }


    @Override
    public void onShowInProgressIncidents(PropertiesTable propertiesTable) {
        // The incident list and action handlers below only show a toast and do not read the table.
        Toast.makeText(this, "Link will be implemented in future work", Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onShowCompletedIncidents(PropertiesTable propertiesTable) {
        Toast.makeText(this, "Link will be implemented in future work", Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onShowIncidentsOutstandingActions(PropertiesTable propertiesTable) {
        Toast.makeText(this, "Link will be implemented in future work", Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onShowIncidentsCompletedActions(PropertiesTable propertiesTable) {
        Toast.makeText(this, "Link will be implemented in future work", Toast.LENGTH_SHORT).show();

    }
    /**
     * Shared launcher for the property screens. A null table shows a toast naming the target, e.g.
     * "can not start InProgressInspectionsActivity without PropertyTable"; otherwise the property
     * id and name travel as extras under the keys below.
     */
    private void startIntentForClass(Class<?> destinationActivityClass, PropertiesTable propertiesTable) {
        if (propertiesTable == null) {
            Toast.makeText(this, "can not start " + destinationActivityClass.getSimpleName() + " without PropertyTable", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, destinationActivityClass);
            Bundle extras = new Bundle();
            extras.putLong("com.velvivo.extra.PROPERTY_ID", propertiesTable.getId());
            extras.putString("com.velvivo.extra.PROPERTY_NAME", propertiesTable.getName());
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onShowCustomFields(PropertiesTable propertiesTable) {
        startIntentForClass(PropertyCustomFieldsActivity.class, propertiesTable);

    }

    @Override
    public void showInsonsistencyErrors() {
        // Delegates to the inherited dialog for inconsistency errors.
        showInconsistencyErrorsDialog();
    }

    @Override
    public void hideProgressFragment() {
        // Asks for the overlay to hide by broadcasting the hide action; onResume calls this on
        // each resume.
        Intent smartSyncIntent = new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC");
        LocalBroadcastManager.getInstance(this).sendBroadcast(smartSyncIntent);
    }

    @Override
    public void enableDrawerToggle() {

    }

    @Override
    public void disableDrawerToggle() {

    }
}
