/*
 * Runs the main screen, which shows tracked users as a grouped list and as map markers: two fixed
 * fragments on tablets, two pager tabs (List, then Map) on phones. Data arrives through local
 * broadcasts: "update_list" reloads users and statuses from the tables and redraws both fragments,
 * "update_details" redraws the details overlay, "show_login" opens the login dialog and
 * "refresh_complete" stops the refresh spinner. The selected user lives in three fields,
 * currentDetailsUser, currentDetailsUserId and currentUserIndex, which every deselection resets
 * together to null, 0 and -1. The live flag switches between the Live list and a Closest To mode
 * that ranks users by distance from a chosen point. Views and settings controls are bound in
 * onGlobalLayout after the first layout pass, not in onCreate, so any handler that touches the
 * overlays depends on that pass having run.
 */
package com.sollaren.mcometmanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.mcometmanager.R;
import com.sollaren.mcometmanager.components.CustomDistanceListAdapter;
import com.sollaren.mcometmanager.components.CustomTabsAdapter;
import com.sollaren.mcometmanager.components.CustomViewPager;
import com.sollaren.mcometmanager.components.Status;
import com.sollaren.mcometmanager.components.User;
import com.sollaren.mcometmanager.database.GroupsTable;
import com.sollaren.mcometmanager.database.SetupTable;
import com.sollaren.mcometmanager.database.StatusesTable;
import com.sollaren.mcometmanager.database.UsersTable;
import com.sollaren.mcometmanager.interfaces.OnClosestToListItemSelectedListener;
import com.sollaren.mcometmanager.interfaces.OnDirectionArrowSelectedListener;
import com.sollaren.mcometmanager.interfaces.OnListHeaderContractListener;
import com.sollaren.mcometmanager.interfaces.OnListHeaderExpandListener;
import com.sollaren.mcometmanager.interfaces.OnLiveListItemSelectedListener;
import com.sollaren.mcometmanager.interfaces.OnMapMarkerClickedListener;
import com.sollaren.mcometmanager.interfaces.OnMapWindowClickedListener;
import com.sollaren.mcometmanager.interfaces.OnPageSelectedListener;
import com.sollaren.mcometmanager.main.MainApp;
import com.sollaren.mcometmanager.transport.TransportManager;
import com.sollaren.mcometmanager.utilities.Logger;
import com.sollaren.mcometmanager.utilities.Utilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * The fragments, the map, the distance seekbar and the distance list all call back through the
 * interfaces listed here, so this activity is the one place that coordinates list, map, overlays
 * and menu state.
 */
public class MainActivity extends AppCompatActivity implements
        OnListHeaderExpandListener, OnListHeaderContractListener,
        OnLiveListItemSelectedListener, OnClosestToListItemSelectedListener,
        OnDirectionArrowSelectedListener, OnMapMarkerClickedListener,
        OnPageSelectedListener, ViewTreeObserver.OnGlobalLayoutListener,
        OnMapWindowClickedListener, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener {

    /**
     * Delay in milliseconds between attempts to clear the refresh spinner when "refresh_complete"
     * arrives before the options menu exists.
     */
    private final static int ACTIVITY_INDICATOR_HIDE_DELAY = 500;

    /**
     * Read once from MainApp in onCreate. It picks fixed fragments or a pager, the overlay sizes
     * and several back-press branches.
     */
    private boolean tablet;
    private int orientation;
    private LayoutInflater inflater;
    /**
     * The slide-in animation that showDetails and openClosestToView choose. Their delayed
     * runnables read this field when they run, 200 ms after posting, not when they are posted.
     */
    private Animation anim;
    private Animation animationSlideInBottom;
    private Animation animationSlideOutBottom;
    private Animation animationSlideInLeft;
    private Animation animationSlideOutLeft;
    /**
     * Filled in onCreate. openClosestToView refreshes it before sizing its overlay, but
     * showDetails uses whatever it last held.
     */
    private DisplayMetrics displaymetrics;

    private SearchView searchView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private ActionBar actionBar;
    private Handler mUiHandler;
    private ViewTreeObserver vto;
    private View rootView;
    private Menu menu;
    /**
     * Only set on phones; on tablets it stays null.
     */
    private CustomViewPager mViewPager;
    private CustomTabsAdapter mTabsAdapter;
    /**
     * On tablets both fragments come from the layout in onCreate. On phones they are looked up by
     * pager tag in onGlobalLayout, so they stay null until the first layout pass.
     */
    private ListViewFragment listFrag;
    private MapViewFragment mapFrag;
    /**
     * Current pager page, 0 for List and 1 for Map, as set by onPageSelected. On tablets it stays
     * 0.
     */
    private int page;

    private RelativeLayout detailsOverlay;
    private RelativeLayout closestToOverlay;
    private FrameLayout myLocationButton;
    private FrameLayout settingsButtonLogout;
    private FrameLayout settingsButtonClear;
    private ImageView detailsPhoneButton;
    private ImageView detailsClosestToButton;
    private TextView distanceDisplay;
    private TextView closestToOverlayAddress;
    private TextView detailsTitle;
    private TextView detailsTime;
    private TextView detailsLocation;
    private TextView detailsStatus;
    private TextView detailsActivityName1;
    private TextView detailsActivityName2;
    private TextView detailsActivityName3;
    private TextView detailsActivityName4;
    private TextView detailsActivityName5;
    private TextView detailsActivityTime1;
    private TextView detailsActivityTime2;
    private TextView detailsActivityTime3;
    private TextView detailsActivityTime4;
    private TextView detailsActivityTime5;
    /**
     * Settings-drawer field for the largest radius the closest-to seekbar may reach. It is saved
     * as col_max_distance on every edit.
     */
    private EditText maxDistance;
    private EditText refreshRate;
    private SeekBar distanceBar;
    private ListView distanceListView;
    private CustomDistanceListAdapter distanceListAdapter;
    private int maxSeekbarDistance;
    /**
     * Both start false and are set true only when a login attempt returns -1 or -2. After that the
     * login button refuses an empty account number or name. The shown code never sets them back to
     * false.
     */
    boolean accountRequired = false;
    boolean usernameRequired = false;

    /**
     * True for the Live list, false for Closest To. switchView flips it, and the search listener
     * uses it to choose between filtering the list and geocoding an address.
     */
    private boolean live;
    /**
     * Closest-to radius in the units the label shows, kilometers when col_system_units is "m" and
     * miles otherwise, compared against meter distances in filterDistanceMapList.
     */
    private int distance;
    /**
     * Index of the selected user in the marker list handed to the map fragment, or -1 for none.
     * showUser and zoomUser take this index, so it is only meaningful for the marker list that was
     * current when it was set.
     */
    private int currentUserIndex;
    /**
     * User id of the open details, or 0 for none. Selection handlers compare an incoming user's id
     * with it to decide between opening details and toggling them closed.
     */
    private int currentDetailsUserId;
    private User currentDetailsUser;
    /**
     * Copy of the users currently drawn as markers, or null when no list header is expanded.
     * updateListView redraws markers only while this is non-null.
     */
    private ArrayList<User> currentUsers;
    /**
     * Full user list from UsersTable, replaced on every setUsers call. calculateDistance ranks
     * this list, so a new user must be in the table and reloaded before a closest-to search can
     * include it.
     */
    private ArrayList<User> users;
    /**
     * Held in a field so the login task's onPostExecute can dismiss it after a successful sign-in.
     */
    Dialog loginDialog;
    private ArrayList<Status> statuses;
    /**
     * Every user paired with their distance in whole meters from the closest-to center, sorted
     * ascending. It keeps all users so the radius can be widened without recomputing distances.
     */
    private ArrayList<Map.Entry<Integer, User>>
            sortedDistanceMapList;
    /**
     * The subset of sortedDistanceMapList within the current radius, in the same ascending order.
     * The distance list and the map markers are both built from it.
     */
    private ArrayList<Map.Entry<Integer, User>>
            sortedDistanceMapFilteredList;

    /**
     * Takes the table's list itself rather than a copy, unlike setStatuses below.
     */
    public void setUsers() {
        users = UsersTable.getInstance().getUsers();
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Copies the table's statuses into a new list, so later changes to this list do not reach the
     * table's collection.
     */
    public void setStatuses() {
        statuses = new ArrayList<>(StatusesTable.getInstance().getStatuses());
    }

    public ArrayList<Status> getStatuses() {
        return statuses;
    }

    /**
     * Reports the resume to MainApp. Google Play Services is only checked while a login is still
     * required, which is when the login dialog is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainApp.activityResumed();
        if (MainApp.getLoginRequired()) {
            showPlayServicesDialog();
        }
    }

    /**
     * Removing the action view stops the refresh spinner while the screen is hidden. The null
     * check covers pauses that happen before onCreateOptionsMenu has run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MainApp.activityPaused();
        if (refresh != null)
            refresh.setActionView(null);
    }

    /**
     * One unregister call covers all four actions, because a single receiver was registered under
     * four filters in onCreate.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        currentUsers = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the content view must exist before the decor view's tree observer
        // is taken, and the receivers are registered early so broadcasts sent during startup reach
        // this activity.
        super.onCreate(savedInstanceState);
        // Kept until onGlobalLayout, because restoring state needs the bound overlay views and the
        // phone fragments, which are not available yet at this point.
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_main);
        // The same receiver is registered once per action; its onReceive branches on the intent
        // action.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(broadcastReceiver, new IntentFilter("show_login"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("update_list"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("update_details"));
        manager.registerReceiver(broadcastReceiver, new IntentFilter("refresh_complete"));
        rootView = getWindow().getDecorView().getRootView();
        vto = rootView.getViewTreeObserver();
        // The layout listener binds views and wires controls once; onGlobalLayout removes itself
        // at the end so later layout passes do not repeat the work.
        vto.addOnGlobalLayoutListener(this);
        mUiHandler = new Handler();
        tablet = MainApp.isTablet();
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        orientation = getResources().getConfiguration().orientation;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        animationSlideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        animationSlideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        animationSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        configureToolbar();
        setUsers();
        setStatuses();
        // Tablet layouts hold both fragments directly; phones build a two-tab pager instead.
        if (tablet) {
            listFrag = (ListViewFragment)
                    getSupportFragmentManager().findFragmentById(R.id.list_frag);
            mapFrag = (MapViewFragment)
                    getSupportFragmentManager().findFragmentById(R.id.map_frag);
        } else {
            mViewPager = findViewById(R.id.pager);
            final TabLayout tabLayout = findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(mViewPager);
            mTabsAdapter = new CustomTabsAdapter(this, tabLayout, mViewPager);
            // Tab order fixes the page numbers used throughout: List is page 0 and Map is page 1,
            // matching the switcher tags looked up in onGlobalLayout and the page checks in the
            // handlers.
            mTabsAdapter.addTab("List", ListViewFragment.class, null);
            mTabsAdapter.addTab("Map", MapViewFragment.class, null);

        }
        // Starts with nothing selected, in Live mode, on the List page. A saved instance state can
        // change these values later in onGlobalLayout.
        currentDetailsUserId = 0;
        currentUserIndex = -1;
        currentUsers = null;
        live = true;
        page = 0;
    }

    /**
     * Set in onCreate, read and then cleared in onGlobalLayout.
     */
    private Bundle savedInstanceState;

    /**
     * The home button is shown as up, and onOptionsItemSelected routes android.R.id.home to
     * onBackPressed. The action bar height found here is also subtracted from the screen height
     * when sizing overlays in portrait.
     */
    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setLogo(R.drawable.ic_logo);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onGlobalLayout() {
        detailsOverlay = findViewById(R.id.details_overlay);
        closestToOverlay = findViewById(R.id.closest_to_overlay);
        myLocationButton = findViewById(R.id.location_layout);
        closestToOverlayAddress = findViewById(R.id.closest_to_overlay_address);
        detailsTitle = findViewById(R.id.details_title);
        detailsTime = findViewById(R.id.details_time);
        detailsLocation = findViewById(R.id.details_location);
        detailsStatus = findViewById(R.id.details_status);
        detailsActivityName1 = findViewById(R.id.details_activity_name_1);
        detailsActivityTime1 = findViewById(R.id.details_activity_time_1);
        detailsActivityName2 = findViewById(R.id.details_activity_name_2);
        detailsActivityTime2 = findViewById(R.id.details_activity_time_2);
        detailsActivityName3 = findViewById(R.id.details_activity_name_3);
        detailsActivityTime3 = findViewById(R.id.details_activity_time_3);
        detailsActivityName4 = findViewById(R.id.details_activity_name_4);
        detailsActivityTime4 = findViewById(R.id.details_activity_time_4);
        detailsActivityName5 = findViewById(R.id.details_activity_name_5);
        detailsActivityTime5 = findViewById(R.id.details_activity_time_5);
        detailsPhoneButton = findViewById(R.id.details_phone);
        detailsClosestToButton = findViewById(R.id.details_closest_to);
        maxDistance = findViewById(R.id.edittext_search_distance);
        // The field starts from the stored maximum radius, which openClosestToView later uses as
        // the seekbar maximum.
        maxDistance.setText(String.valueOf(SetupTable.getInstance().
                getInt("col_max_distance")));
        maxDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or "0" entry is replaced with "1", so clearing the field stores 1
                // rather than 0. The setText call re-enters this watcher, and the nested call
                // stores 1 before the outer call stores it again.
                String maxDistanceString = maxDistance.getText().toString().trim();
                if (maxDistanceString.length() == 0 || maxDistanceString.equals("0")) {
                    maxDistance.setText("1");
                    // setText moves the cursor to the start, so it is put back after the new text.
                    maxDistance.setSelection(maxDistance.getText().length());
                }
                SetupTable.getInstance().set("col_max_distance", Integer.parseInt(maxDistance.getText().toString()));
            }
        });
        refreshRate = findViewById(R.id.edittext_refresh_rate);
        refreshRate.setText(String.valueOf(SetupTable.getInstance().getInt("col_refresh_rate")));


        // The rate is only checked and applied when the field loses focus, not on every keystroke.
        refreshRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String refreshRateString = refreshRate.getText().toString().trim();
                    int shortRefreshRate = 0;

                    try {
                        // Text that does not parse leaves 0, which the range check below then
                        // replaces with the fallback.
                        shortRefreshRate = Integer.parseInt(refreshRateString);
                    } catch (NumberFormatException e) {
                        Log.e("", "Error parsing refresh interval", e);
                    }

                    // Accepted range is 15 to 9999 seconds. Anything outside it, including
                    // unparsable text, shows an error and becomes 60.
                    if (shortRefreshRate < 15 || shortRefreshRate > 9999) {
                        Toast.makeText(MainActivity.this, R.string.refresh_rate_error, Toast.LENGTH_LONG).show();
                        shortRefreshRate = 60;
                        refreshRate.setText(String.valueOf(shortRefreshRate));
                    }

                    SetupTable.getInstance().set("col_refresh_rate", shortRefreshRate);

                    TransportManager transportManager = TransportManager.getInstance();
                    // Stored in seconds but passed in milliseconds, for example 30 becomes 30000.
                    // The refresh is triggered at once so the new interval applies without waiting
                    // for the old one.
                    transportManager.setTrackingUsersRefreshInterval(shortRefreshRate * 1000);
                    transportManager.triggerRefresh();
                }
            }
        });
        CheckBox update = findViewById(R.id.checkbox_update);
        // col_refresh holds 1 for on and 0 for off. The rate field and its label are only visible
        // while updates are on.
        update.setChecked(SetupTable.getInstance().getInt("col_refresh") == 1);
        refreshRate.setVisibility(update.isChecked() ? View.VISIBLE : View.GONE);
        TextView refreshLabel = findViewById(R.id.settings_refresh_label);
        refreshLabel.setVisibility(update.isChecked() ? View.VISIBLE : View.GONE);
        update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SetupTable.getInstance().set("col_refresh", (isChecked ? 1 : 0));
                refreshRate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                TextView refreshLabel = findViewById(R.id.settings_refresh_label);
                refreshLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        settingsButtonLogout = findViewById(R.id.button_logout);
        settingsButtonLogout.setOnClickListener(new View.OnClickListener() {
            // Transport stops first so no refresh writes into the tables while they are cleared.
            public void onClick(View v) {
                // Clear everything from database and reset flag so a log in is forced.
                TransportManager.getInstance().stop();
                GroupsTable.getInstance().deleteAll();
                UsersTable.getInstance().deleteAll();
                MainApp.setLoginRequired(true);
                // Clearing the stored password empties that field in the next login dialog, and
                // resetting the etag to 0 gives the next session no stored etag.
                SetupTable.getInstance().set("col_passowrd", "");
                SetupTable.getInstance().set("col_etag", 0);
                // Restarting with this activity's own intent creates a new instance; its
                // onGlobalLayout sees that a login is required and opens the login dialog.
                Intent intent = getIntent();
                MainActivity.this.finish();
                MainActivity.this.startActivity(intent);
            }
        });
        settingsButtonClear = findViewById(R.id.button_clear);
        settingsButtonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the stored application data through MainApp and then closes this screen.
                MainApp.clearApplicationData();
                finish();
            }
        });
        final TextView versionText = findViewById(R.id.settings_version_num);
        versionText.setText("version " + Utilities.getManagerVersion());
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            // Returns false, so the long click is not reported as consumed. The login dialog's
            // version label returns true instead.
            public boolean onLongClick(View v) {
                showDebugOptionsDialog();
                return false;
            }
        });
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            // My location needs the GPS provider. If it is off, the user is offered the location
            // settings; if it is on but the map has no fix yet, nothing happens.
            public void onClick(View v) {
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled =
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGpsEnabled) {
                    Location currentLocation = mapFrag.getCurrentLocation();
                    if (currentLocation != null) {
                        // A temporary user with only a name and coordinates becomes the closest-to
                        // center. Unlike a geocoded address, it is not saved to UsersTable.
                        User currentUser = new User();
                        currentUser.setUserName(getResources().
                                getString(R.string.my_location));
                        currentUser.setLat(String.valueOf(currentLocation.getLatitude()));
                        currentUser.setLon(String.valueOf(currentLocation.getLongitude()));
                        onClosestToListItemSelected(currentUser);
                    }
                } else {
                    showGPSDialog();
                }

            }
        });
        distanceListView = findViewById(R.id.distance_list_view);
        distanceListView.setOnItemClickListener(this);
        distanceBar = findViewById(R.id.closest_to_overlay_distance_bar);
        distanceBar.setOnSeekBarChangeListener(this);
        distanceDisplay = findViewById(R.id.closest_to_overlay_distance);
        // Pager-hosted fragments are found by the "android:switcher:<pager id>:<position>" tag,
        // with position 1 for Map and 0 for List, matching the tab order added in onCreate.
        if (!tablet) {
            mapFrag = (MapViewFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + mViewPager.getId() + ":" + 1);
            listFrag = (ListViewFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + mViewPager.getId() + ":" + 0);
        }
        // Restores the mode and selection saved by onSaveInstanceState, then clears the bundle
        // after reading it.
        if (savedInstanceState != null) {
            live = savedInstanceState.getBoolean("live");
            currentDetailsUser = savedInstanceState.getParcelable("user");
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
            currentUserIndex = savedInstanceState.getInt("currentUserIndex");
            this.savedInstanceState.clear();
            listFrag.updateMap();
            // showDetails reads currentDetailsUser rather than its argument, so the field must be
            // restored before the call.
            if (currentDetailsUser != null) {
                currentDetailsUserId = currentDetailsUser.getUserId();
                showDetails(currentDetailsUser);
                mapFrag.showUser(currentUserIndex);
            }
            // switchView toggles live rather than setting it. live is first forced back to true so
            // that the unanimated toggle lands on false and also resets the menu icon and pager
            // swiping for Closest To.
            if (!live) {
                live = true;
                switchView(false);
            }
        }
        if (MainApp.getLoginRequired()) {
            // Portrait is locked while the login dialog shows. The login task's onPostExecute
            // unlocks it again with SCREEN_ORIENTATION_UNSPECIFIED.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showLoginDialog();
        } else {
            // With an existing session, data loads at once; the "update_list" broadcast then fills
            // the fragments.
            TransportManager.getInstance().triggerRefresh();
        }
        // Removing the listener keeps this binding from running again on later layout passes.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are exactly what onGlobalLayout reads back after a configuration
        // change.
        outState.putBoolean("live", live);
        outState.putParcelable("user", currentDetailsUser);
        outState.putInt("currentUserIndex", currentUserIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListHeaderExpanded(ArrayList<User> currentUsers) {
        if (mapFrag != null) {
            this.currentUsers = new ArrayList<>(currentUsers);
            mapFrag.setMarkers(currentUsers, true);
        }
    }

    @Override
    public void onListHeaderContracted() {
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails();
        }
        if (mapFrag != null) {
            mapFrag.removeMarkers();
        }
        currentUsers = null;
    }

    @Override
    public void onClosestToListItemSelected(User user) {
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        initializeClosestTo(user);
    }

    @Override
    public void onLiveListItemSelected(User user, int index) {
        if (!tablet) mTabsAdapter.onPageSelected(1);
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails();
        }
        if (closestToOverlay.getVisibility() == View.VISIBLE) {
            closeClosestTo(null);
        }
        if (currentDetailsUserId != user.getUserId()) {
            currentDetailsUser = user;
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, true);
            currentDetailsUserId = user.getUserId();
            currentUserIndex = index;
            // showDetails reads currentDetailsUser, which is set just above, and it proceeds
            // because closeDetails has already made the overlay GONE.
            showDetails(user);
            mapFrag.showUser(index);
        } else {
            currentDetailsUser = null;
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
            currentDetailsUserId = 0;
            currentUserIndex = -1;
            mapFrag.showGroup(200);
        }

        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        }
    }

    @Override
    public void onDirectionArrowSelected(int index) {
        if (!tablet) mTabsAdapter.onPageSelected(1);
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails();
        }
        if (tablet && closestToOverlay.getVisibility() == View.VISIBLE) {
            closeClosestTo(null);
        }
        currentUserIndex = index;
        mapFrag.zoomUser(index);
    }

    @Override
    public void onMapMarkerSelected() {
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails();
            currentDetailsUser = null;
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
            currentDetailsUserId = 0;
            currentUserIndex = -1;
        }
    }

    @Override
    public void onMapWindowSelected(User user, int index) {
        if (!tablet) mTabsAdapter.onPageSelected(1);
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails();
        }
        if (currentDetailsUserId != user.getUserId()) {
            currentDetailsUser = user;
            showDetails(user);
            mapFrag.showUser(index);
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, true);
            currentDetailsUserId = user.getUserId();
            currentUserIndex = index;
        } else {
            mapFrag.showGroup(200);
            currentDetailsUser = null;
            TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
            currentDetailsUserId = 0;
            currentUserIndex = -1;
        }
    }

    @Override
    public void onPageSelected(int position) {
        page = position;
        if (page == 0) {
            if (detailsOverlay.getVisibility() == View.VISIBLE) {
                closeDetails();
                currentDetailsUser = null;
                TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
                currentDetailsUserId = 0;
                currentUserIndex = -1;
            }
        }
        if (menu != null) {
            if (page == 0) {
                menu.findItem(R.id.action_map).setVisible(false);
                menu.findItem(R.id.menu_map).setVisible(false);
            } else {
                menu.findItem(R.id.action_map).setVisible(true);
                menu.findItem(R.id.menu_map).setVisible(true);
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (detailsOverlay.getVisibility() == View.VISIBLE) {
                closeDetails(null);
            } else if (tablet && closestToOverlay.getVisibility() == View.VISIBLE) {
                closeClosestTo(null);
            } else if (!tablet && mTabsAdapter.getPageIndex() == 1) {
                mTabsAdapter.onPageSelected(0);
            } else {
                if (!tablet && closestToOverlay.getVisibility() == View.VISIBLE) {
                    closeClosestTo(null);
                } else {
                    if(!searchView.isIconified()) {
                        searchView.setIconified(true);
                    } else {
                        if (!live) {
                            switchView(true);
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    }

    /**
     * The refresh menu item; its action view is the spinner shown while a refresh runs. It stays
     * null until the first onCreateOptionsMenu, which is why the "refresh_complete" handler
     * retries.
     */
    MenuItem refresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar, menu);
        this.menu = menu;
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        this.searchView = searchView;
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            // Returning false lets the search view run its default close behavior.
            @Override
            public boolean onClose() {
                return false;
            }
        });
        if (!tablet) {
            if (page == 0) {
                menu.findItem(R.id.action_map).setVisible(false);
                menu.findItem(R.id.menu_map).setVisible(false);
            } else {
                menu.findItem(R.id.action_map).setVisible(true);
                menu.findItem(R.id.menu_map).setVisible(true);
            }
        }
        if (refresh == null) {
            refresh = menu.findItem(R.id.menu_refresh);
        }
        // Once logged in, a refresh is running or about to run, so the spinner is shown until
        // "refresh_complete" arrives.
        if (!MainApp.getLoginRequired()) {
            refresh.setActionView(R.layout.indeterminate_progress_action);
        }
        MenuItem viewItem = menu.findItem(R.id.menu_view);
        // The view item is titled with the mode it switches to: "closest" while in Live, "live"
        // while in Closest To.
        if (live) {
            if (viewItem != null)
                viewItem.setTitle(R.string.label_closest);
        } else {
            if (viewItem != null)
                viewItem.setTitle(R.string.label_live);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean isTablet() {
        return tablet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_satellite:
                menu.findItem(R.id.action_satellite).setChecked(true);
                menu.findItem(R.id.menu_satellite).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.action_hybrid:
                menu.findItem(R.id.action_hybrid).setChecked(true);
                menu.findItem(R.id.menu_hybrid).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            case R.id.action_terrain:
                menu.findItem(R.id.action_terrain).setChecked(true);
                menu.findItem(R.id.menu_terrain).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.action_normal:
                menu.findItem(R.id.action_normal).setChecked(true);
                menu.findItem(R.id.menu_normal).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.action_view:
                switchView(true);
                return true;
            case R.id.action_settings:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;
            case R.id.menu_view:
                switchView(true);
                return true;
            case R.id.menu_refresh:
                // The spinner stays until the receiver handles "refresh_complete".
                TransportManager.getInstance().triggerRefresh();
                refresh.setActionView(R.layout.indeterminate_progress_action);
                return true;
            case R.id.menu_search:
                // Expanding search also closes details, keeping the selection fields set.
                searchView.setIconified(false);
                if (detailsOverlay.getVisibility() == View.VISIBLE) {
                    closeDetails();
                }
                return true;
            case R.id.menu_settings:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                return true;
            case R.id.menu_satellite:
                menu.findItem(R.id.action_satellite).setChecked(true);
                menu.findItem(R.id.menu_satellite).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.menu_hybrid:
                menu.findItem(R.id.action_hybrid).setChecked(true);
                menu.findItem(R.id.menu_hybrid).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            case R.id.menu_terrain:
                menu.findItem(R.id.action_terrain).setChecked(true);
                menu.findItem(R.id.menu_terrain).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.menu_normal:
                menu.findItem(R.id.action_normal).setChecked(true);
                menu.findItem(R.id.menu_normal).setChecked(true);
                mapFrag.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void switchView(boolean animated) {
        // Phones go back to the List page first, because the closest-to list lives there.
        if (!tablet) {
            if (page == 1) {
                mTabsAdapter.onPageSelected(0);
            }
        }
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            closeDetails(null);
        }
        if (closestToOverlay.getVisibility() == View.VISIBLE) {
            closeClosestTo(null);
        }
        MenuItem viewItem = null;
        MenuItem menuItem = null;
        if (menu != null) {
            viewItem = menu.findItem(R.id.action_view);
            menuItem = menu.findItem(R.id.menu_view);
        }
        // live still holds the mode being left. Entering Closest To gets the Live icon and title
        // as the way back, stops pager swiping and opens search so an address can be typed;
        // leaving restores swiping.
        if (live) {
            if (viewItem != null) viewItem.setIcon(R.drawable.action_icon_live);
            if (menuItem != null) menuItem.setTitle(R.string.label_live);
            if (!tablet) {
                mViewPager.swipeOff();
            }
            if(searchView != null) {
                searchView.setIconified(false);
            }
        } else {
            if (viewItem != null) viewItem.setIcon(R.drawable.action_icon_closest);
            if (menuItem != null) menuItem.setTitle(R.string.label_closest);
            if (!tablet) {
                mViewPager.swipeOn();
            }
        }
        // A 200 ms full turn around the Y axis marks the switch on the list fragment's view. The
        // restore path in onGlobalLayout passes false to skip it.
        if (animated && listFrag != null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(
                    listFrag.getView(), "rotationY", 0.0f, 360f).setDuration(200);
            anim.start();
        }
        // The flip happens after the menu updates, which read the old value, and before the list
        // fragment is told which list to show.
        live = !live;
        if (listFrag != null)
            listFrag.switchList(live);
    }

    public void showAddressList(List<Address> addresses) {
        // Three outcomes: null means the geocoder call failed, because GeocodeAddressTask returns
        // null on IOException; an empty list means no match; anything else opens a pick list.
        if (addresses == null) {
            final View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));
            final Toast toast = new Toast(MainActivity.this);
            toast.setView(layout);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            final TextView message = layout.findViewById(R.id.toast_text);
            message.setText(getResources().getString(R.string.no_geocoder));
            toast.show();
        } else if (addresses.size() > 0) {
            List<String> addressTexts = new ArrayList<>();
            for (Address a : addresses) {
                StringBuilder addressText = new StringBuilder();
                String featureName = a.getFeatureName();
                if (featureName != null)
                    addressText.append(featureName).append("\n");
                // A second line only when the address has one, so no "null" line shows.
                addressTexts.add(a.getAddressLine(0) + (a.getMaxAddressLineIndex() > 0 ? "\n" +
                        a.getAddressLine(1) : ""));
            }
            // Rows keep the order of addresses, so a row's position is also its index into
            // addresses in the click handler.
            CharSequence[] addressArray = addressTexts.toArray(
                    new CharSequence[addressTexts.size()]);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Search results:");
            ListView modeList = new ListView(this);
            modeList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1,
                    android.R.id.text1, addressArray));
            alert.setView(modeList);
            final Dialog dialog = alert.create();
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The picked address becomes a user record so it can be stored, ranked and
                    // shown like any tracked user.
                    User newUser = new User();
                    Address address = addresses.get(position);
                    newUser.setLat(String.valueOf(address.getLatitude()));
                    newUser.setLon(String.valueOf(address.getLongitude()));
                    newUser.setStreet(address.getAddressLine(0));
                    newUser.setCity(address.getLocality());
                    newUser.setState(address.getAdminArea());
                    String zip = address.getPostalCode();
                    // A missing or non-numeric postal code (letters, spaces, ZIP+4) is stored as 0.
                    newUser.setZip(zip != null && zip.matches("\\d{1,9}") ? Integer.parseInt(zip) : 0);
                    newUser.setPtn(address.getPhone());
                    newUser.setLandmark(address.getFeatureName());
                    ArrayList<Long> group = new ArrayList<>();
                    group.add((long) -2);
                    newUser.setGroups(group);
                    dialog.dismiss();
                    // Saving and then reloading through updateListView puts the new user into
                    // users before initializeClosestTo ranks that list, so the chosen address
                    // appears at distance 0 from itself.
                    UsersTable.getInstance().updateUser(newUser);
                    updateListView(true);
                    initializeClosestTo(newUser);
                }
            });
            dialog.show();
        } else {
            final View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));
            final Toast toast = new Toast(MainActivity.this);
            toast.setView(layout);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            final TextView message = layout.findViewById(R.id.toast_text);
            message.setText(getResources().getString(R.string.no_address_found));
            toast.show();
        }
    }

    public String timestampToDateString(long timestamp) {
        // Takes milliseconds; callers multiply second timestamps by 1000. The result is in the
        // device's default time zone with US month and AM/PM text, for example 0 in UTC gives
        // "1/1/1970 12:00 AM". A new formatter is built on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return formatter.format(calendar.getTime());
    }

    public String getStatusString(int statusId) {
        // Linear search of the statuses loaded by setStatuses. An id with no match, such as 0,
        // gives an empty string.
        for (Status status : statuses) {
            if (status.getStatusId() == statusId) {
                return status.getStatusName();
            }
        }
        return "";
    }

    public void clearDetails() {
        // Blanks every field so a newly opened overlay shows nothing from the previous user before
        // updateDetails fills it.
        detailsTitle.setText("");
        detailsTime.setText("");
        detailsLocation.setText("");
        detailsStatus.setText("");
        detailsActivityName1.setText("");
        detailsActivityTime1.setText("");
        detailsActivityName2.setText("");
        detailsActivityTime2.setText("");
        detailsActivityName3.setText("");
        detailsActivityTime3.setText("");
        detailsActivityName4.setText("");
        detailsActivityTime4.setText("");
        detailsActivityName5.setText("");
        detailsActivityTime5.setText("");
    }

    public void updateDetails() {
        // Fills the details overlay from currentDetailsUser; with no selection it returns at once.
        // It runs on open and on each "update_details" broadcast, so it replaces the existing text
        // on each run.
        Logger.v("updateDetails(): Enter");
        if (currentDetailsUser == null) {
            return;
        }
        logUserDetails("currentDetailsUser", currentDetailsUser);
        findAndLogUserDetails(currentDetailsUser.getUserId());

        // The toast is built before the click listener below, which reuses it for both
        // phone-number messages.
        final View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        final Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        final TextView message = layout.findViewById(R.id.toast_text);
        String landmark = currentDetailsUser.getLandmark();
        String street = currentDetailsUser.getStreet();
        String city = currentDetailsUser.getCity();
        String state = currentDetailsUser.getState();
        int zip = currentDetailsUser.getZip();
        detailsTitle.setText(currentDetailsUser.getUserName());
        // A zero or negative position time leaves the time field as it was, which is empty after
        // clearDetails.
        if (currentDetailsUser.getPositionTimestamp() * 1000 > 0) {
            detailsTime.setText(timestampToDateString(currentDetailsUser.getPositionTimestamp() * 1000));
        }
        // Missing parts are skipped. For example "Depot", "1 Main St", "Springfield", "IL" and
        // 62701 give "Depot\n1 Main St\nSpringfield, IL 62701". A zip of 0 adds nothing, and an
        // empty landmark is skipped like a null one.
        detailsLocation.setText(
                (((landmark == null || landmark.length() == 0) ? "" : landmark + "\n") +
                        ((street == null) ? "" : street + "\n") +
                        ((city == null) ? "" : city + ", ") +
                        ((state == null) ? "" : state) +
                        ((zip > 0) ? " " + String.valueOf(zip) : "")));
        int status = currentDetailsUser.getTimekeepingStatus();
        long duration = currentDetailsUser.getTimekeepingStatusDuration();
        // Status 3 with a positive duration shows the status name, ": " and the time string; a
        // status of 0 shows only the duration, and both zero leave the line empty.
        detailsStatus.setText(
                ((status > 0) ? getStatusString(status) + ": " : "") +
                        ((duration > 0 ) ? Utilities.getTimeStringMin(duration) : ""));
        try {
            JSONArray activities = currentDetailsUser.getRecentActivity();
            if (activities != null) {
                // Rows are filled by index, so only the first five activities appear and any
                // further ones are ignored. Names come from "ads" and times from "atm" seconds
                // times 1000.
                for (int i = 0; i < activities.length(); i++) {
                    JSONObject activity = activities.getJSONObject(i);
                    String activityName = activity.getString("ads");
                    long activityTime = activity.getLong("atm") * 1000;
                    activity.getDouble("alt");
                    activity.getDouble("alo");
                    switch (i) {
                        case 0:
                            detailsActivityName1.setText(activityName);
                            detailsActivityTime1.setText(timestampToDateString(activityTime));
                            break;
                        case 1:
                            detailsActivityName2.setText(activityName);
                            detailsActivityTime2.setText(timestampToDateString(activityTime));
                            break;
                        case 2:
                            detailsActivityName3.setText(activityName);
                            detailsActivityTime3.setText(timestampToDateString(activityTime));
                            break;
                        case 3:
                            detailsActivityName4.setText(activityName);
                            detailsActivityTime4.setText(timestampToDateString(activityTime));
                            break;
                        case 4:
                            detailsActivityName5.setText(activityName);
                            detailsActivityTime5.setText(timestampToDateString(activityTime));
                            break;
                    }
                }
            }
            // Listeners are reset on each update and read currentDetailsUser when clicked, not
            // when set.
            detailsPhoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String ptn = currentDetailsUser.getPtn();
                    // Rejects null, empty and the literal text "null". The rest is reduced to
                    // digits and dots, for example "+1 (555) 010-2000" becomes "15550102000".
                    if (ptn != null && ptn.length() > 0 && !ptn.equals("null")) {
                        ptn = ptn.replaceAll("[^\\d.]", "");
                        // ACTION_DIAL opens the dialer with the number filled in without placing
                        // the call. resolveActivity checks that some app can handle it before
                        // starting.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + ptn));
                        if (callIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(callIntent);
                        } else {
                            message.setText(getResources().getString(R.string.no_ptn_service));
                            toast.show();
                        }
                    } else {
                        message.setText(getResources().getString(R.string.no_ptn));
                        toast.show();
                    }
                }
            });
            detailsClosestToButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts a closest-to search centered on the user whose details are open.
                    initializeClosestTo(currentDetailsUser);
                }
            });
        } catch (JSONException e) {
            // Do nothing
        }
        Logger.v("updateDetails(): Leave");
    }

    /**
     * Opens the overlay only when it is GONE; if it is already showing, nothing changes, and
     * "update_details" keeps its content current. The user argument is not read; the content comes
     * from currentDetailsUser, which callers must set first.
     */
    public void showDetails(User user) {
        Logger.v("showDetails(): Enter");
        if (detailsOverlay.getVisibility() == View.GONE) {
            clearDetails();
            int orientation = getResources().getConfiguration().orientation;
            FrameLayout.LayoutParams params;
            // Tablets take 27 percent and phones 50 percent, of the width in landscape or of the
            // height below the action bar in portrait. For example a 1920-pixel-tall phone with a
            // 168-pixel bar gives (1920 - 168) * 0.5 = 876 pixels.
            if (tablet) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int tabletWidth =
                            (int) (((float) displaymetrics.widthPixels) * 0.27);
                    params = new FrameLayout.LayoutParams(tabletWidth, MATCH_PARENT);
                    anim = animationSlideInLeft;
                } else {
                    anim = animationSlideInBottom;
                    int tabletHeight =
                            (int) (((float) (displaymetrics.heightPixels -
                                    actionBar.getHeight())) * 0.27);
                    params = new FrameLayout.LayoutParams(MATCH_PARENT, tabletHeight);
                    params.gravity = Gravity.BOTTOM;
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int phoneWidth =
                            (int) (((float) displaymetrics.widthPixels) * 0.5);
                    params = new FrameLayout.LayoutParams(phoneWidth, MATCH_PARENT);
                    anim = animationSlideInLeft;
                } else {
                    anim = animationSlideInBottom;
                    int phoneHeight =
                            (int) (((float) (displaymetrics.heightPixels -
                                    actionBar.getHeight())) * 0.5);
                    params = new FrameLayout.LayoutParams(MATCH_PARENT, phoneHeight);
                    params.gravity = Gravity.BOTTOM;
                }
            }

            detailsOverlay.setLayoutParams(params);
            // The slide-in is posted 200 ms later, while updateDetails below fills the content at
            // once. Any exception from hiding the keyboard is ignored.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detailsOverlay.startAnimation(anim);
                    detailsOverlay.setVisibility(View.VISIBLE);
                    if(!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    try {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mViewPager.
                                getApplicationWindowToken(), 0);
                    } catch (Exception ignored) {
                    }
                }
            }, 200);
            updateDetails();
        }

        Logger.v("showDetails(): Leave");
    }

    /**
     * Closes the details and clears all three selection fields. The View argument is not read; the
     * callers here pass null.
     */
    public void closeDetails(View v) {
        currentDetailsUser = null;
        TransportManager.getInstance().setUserActivityUser(currentDetailsUser, false);
        currentDetailsUserId = 0;
        currentUserIndex = -1;
        closeDetails();
    }

    /**
     * Hides the overlay but leaves the selection fields alone. Callers that mean to deselect reset
     * them themselves or use closeDetails(View). The slide-out direction follows the orientation,
     * left in landscape and down in portrait.
     */
    public void closeDetails() {
        int orientation = getResources().getConfiguration().orientation;
        Animation anim = animationSlideOutBottom;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            anim = animationSlideOutLeft;
        }
        detailsOverlay.startAnimation(anim);
        detailsOverlay.setVisibility(View.GONE);
    }

    /**
     * Starts a closest-to search around user. Phones move to the List page, open overlays close,
     * and the overlay opens before distances are computed.
     */
    public void initializeClosestTo(User user) {
        if (!tablet) {
            if (page == 1) {
                mTabsAdapter.onPageSelected(0);
            }
        }
        if (detailsOverlay.getVisibility() == View.VISIBLE) {
            // Unlike the selection handlers, this path clears the selection, because the
            // closest-to overlay replaces the details.
            closeDetails(null);
        }
        if (closestToOverlay.getVisibility() == View.VISIBLE) {
            closeClosestTo(null);
        }
        // openClosestToView sets the radius from the saved default, which calculateDistance filters by.
        openClosestToView(user);
        // Distances are computed after the overlay is set up, so the filter uses the default
        // radius that openClosestToView has just loaded.
        calculateDistance(user);
    }

    public void setDistanceTextView(int distance) {
        // Example: 5 with col_system_units "m" shows "5 kilometers"; any other value shows "5
        // miles".
        String distanceString;
        if (SetupTable.getInstance().getString("col_system_units")
                .equals("m"))
            distanceString = "kilometers";
        else distanceString = "miles";
        distanceDisplay.setText(String.valueOf(distance) + " " + distanceString);
    }

    public void openClosestToView(User user) {
        // Every opening resets the radius to the saved default. The seekbar maximum is set before
        // its progress because progress is clamped to the current maximum.
        distance = SetupTable.getInstance().getInt("col_default_distance");
        distanceBar.setMax(SetupTable.getInstance().getInt("col_max_distance"));
        distanceBar.setProgress(SetupTable.getInstance().getInt("col_default_distance"));
        setDistanceTextView(distance);
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int orientation = getResources().getConfiguration().orientation;
        String userName = user.getUserName();
        String userNumber = user.getUserNum();
        // The header is the center's name plus " - number" when a number exists. Geocoded centers
        // have no number, so only the name shows.
        closestToOverlayAddress.setText((userName == null ? "" : userName) +
                (userNumber == null ? "" : " - " + userNumber));
        // Tablets size the overlay to 30 percent of the width in landscape or of the height below
        // the action bar in portrait. Phones keep the layout's own size and always slide in from
        // the left.
        if (tablet) {
            FrameLayout.LayoutParams params;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int tabletWidth =
                        (int) (((float) displaymetrics.widthPixels) * 0.3);
                params = new FrameLayout.LayoutParams(tabletWidth, MATCH_PARENT);
                anim = animationSlideInLeft;
            } else {
                anim = animationSlideInBottom;
                int tabletHeight =
                        (int) (((float) (displaymetrics.heightPixels -
                                actionBar.getHeight())) * 0.3);
                params = new FrameLayout.LayoutParams(MATCH_PARENT, tabletHeight);
                params.gravity = Gravity.BOTTOM;
            }
            closestToOverlay.setLayoutParams(params);
        } else {
            anim = animationSlideInLeft;
        }
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closestToOverlay.startAnimation(anim);
                closestToOverlay.setVisibility(View.VISIBLE);
                // Swiping is enabled on phones while the overlay is open. closeClosestTo turns it
                // off again when the Map page is showing.
                if (!tablet) {
                    mViewPager.swipeOn();
                }
                if(!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                try {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mViewPager.
                            getApplicationWindowToken(), 0);
                } catch (Exception ignored) {
                }
                searchView.clearFocus();
            }
        }, 200);
    }

    public void closeClosestTo(View v) {
        // Always slides out to the left, and asks the list fragment to redraw the map for its own
        // state.
        closestToOverlay.startAnimation(animationSlideOutLeft);
        closestToOverlay.setVisibility(View.GONE);
        listFrag.updateMap();
        if (!tablet) {
            if (page == 1) {
                mViewPager.swipeOff();
            }
        }
    }

    public void calculateDistance(User user) {
        // Every user, like the center, needs lat and lon strings that parse as doubles; text that
        // does not parse throws NumberFormatException.
        double centerLat = Double.parseDouble(user.getLat());
        double centerLon = Double.parseDouble(user.getLon());
        // Users with their distance in meters, sorted ascending after the loop
        sortedDistanceMapList = new ArrayList<>();
        for (User u : users) {
            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(centerLat, centerLon,
                    Double.parseDouble(u.getLat()), Double.parseDouble(u.getLon()), results);
            // The cast drops fractional meters. Users at the same whole-meter distance are all
            // kept, in list order, as the sort is stable.
            sortedDistanceMapList.add(new AbstractMap.SimpleEntry<>((int) results[0], u));
        }
        sortedDistanceMapList.sort(Map.Entry.comparingByKey());
        // The radius filter runs straight after sorting, so a new center always shows its filtered
        // result at once.
        filterDistanceMapList();
    }

    private void filterDistanceMapList() {
        // Filters a copy, so the full sorted list stays available when the radius changes.
        sortedDistanceMapFilteredList = new ArrayList<>(sortedDistanceMapList);
        // The radius is in the unit that setDistanceTextView shows: kilometers for "m", else miles.
        double unitMeters = SetupTable.getInstance().getString("col_system_units").equals("m") ? 1000 : 1609.344;
        for (int i = 0; i < sortedDistanceMapFilteredList.size(); i++) {
            // Keys are whole meters and the division truncates. With 2 kilometers, a user at
            // 2999 m gives 2 and stays, while one at 3000 m gives 3 and is removed.
            if ((int) (sortedDistanceMapFilteredList.get(i).getKey() / unitMeters) > distance) {
                // After a removal the next entry shifts into slot i, so i is stepped back to check
                // it.
                sortedDistanceMapFilteredList.remove(i);
                i--;
            }
        }
        // The adapter and markers are rebuilt for each radius, so a wider one brings users back.
        updateDistanceUi();
    }

    private void updateDistanceUi() {
        // The marker list and the adapter come from the same filtered list in the same order, so a
        // row's position in the distance list is that user's marker index, which onItemClick
        // relies on.
        ArrayList<User> usersFiltered = new ArrayList<>();
        for (Map.Entry<Integer, User> entry : sortedDistanceMapFilteredList) {
            usersFiltered.add(entry.getValue());
        }
        // Goes through onListHeaderExpanded so currentUsers matches the closest-to markers and
        // refreshes redraw the same set.
        onListHeaderExpanded(usersFiltered);
        distanceListAdapter = new CustomDistanceListAdapter(
                this, 0, sortedDistanceMapFilteredList, statuses);

        distanceListView.setAdapter(distanceListAdapter);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!tablet) {
            mTabsAdapter.onPageSelected(1);
        }
        mapFrag.showUser(position);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        distance = seekBar.getProgress();
        SetupTable.getInstance().set("col_default_distance", distance);
        setDistanceTextView(distance);
        filterDistanceMapList();
    }

    /**
     * Typing filters the Live list; only a submitted query geocodes, in Closest To. Returning true
     * marks both events handled.
     */
    final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            if (live) { // only filter for Live view
                if (listFrag != null) {
                    listFrag.filterUsers(newText.trim());
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (!live) { // only pass on string for Closest To view
                new GeocodeAddressTask().execute(query);
            }
            return true;
        }
    };

    public class GeocodeAddressTask extends AsyncTask<String, Void, List<Address>> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().
                    getString(R.string.progress_address));
            progressDialog.show();
        }

        @Override
        protected List<Address> doInBackground(String... locationName) {
            List<Address> addresses = null;
            try {
                Geocoder coder = new Geocoder(MainActivity.this);
                // Asks for at most 10 matches for the query text.
                addresses = coder.getFromLocationName(locationName[0], 10);
            } catch (IOException ignored) {
            }
            // Stays null when the geocoder throws IOException, which showAddressList reports as no
            // geocoder.
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            showAddressList(addresses);
        }
    }

    /**
     * Built fresh on each call, from startup in onGlobalLayout or from a "show_login" broadcast.
     * The fields are prefilled from SetupTable.
     */
    public void showLoginDialog() {
        final SetupTable setup = SetupTable.getInstance();
        loginDialog = new Dialog(this, R.style.LoginDialogStyle);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View loginLayout = inflater.inflate(R.layout.login_dialog, null, false);
        final View toastLayout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        final Toast toast = new Toast(getApplicationContext());
        toast.setView(toastLayout);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        final TextView toastText = toastLayout.findViewById(R.id.toast_text);
        final FrameLayout button = loginLayout.findViewById(R.id.login_button);
        final EditText email = loginLayout.findViewById(R.id.login_email);
        final EditText password = loginLayout.findViewById(R.id.login_password);
        final EditText account = loginLayout.findViewById(R.id.login_account);
        final EditText name = loginLayout.findViewById(R.id.login_name);
        email.setText(setup.getString("col_email"));
        password.setText(setup.getString("col_passowrd"));
        account.setText(setup.getString("col_account_num"));
        name.setText(setup.getString("col_name"));
        // Account and name rows are hidden while no value is saved for them; they reappear when a
        // login attempt returns -1 or -2.
        if (account.getText().toString().length() == 0) {
            TextView label = loginLayout.findViewById(R.id.login_account_label);
            label.setVisibility(View.GONE);
            account.setVisibility(View.GONE);
        }
        if (name.getText().toString().length() == 0) {
            TextView label = loginLayout.findViewById(R.id.login_name_label);
            label.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        }
        // Any inserted chunk that contains a space is dropped whole, so typing a space does
        // nothing and pasting "ab c" inserts nothing. Returning null keeps the input unchanged.
        name.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start,
                                       int end, Spanned dst, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (src.charAt(i) == ' ') {
                        return "";
                    }
                }
                return null;
            }
        }});
        final TextView versionText = loginLayout.findViewById(R.id.login_version_num);
        versionText.setText("v " + Utilities.getManagerVersion());
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showDebugOptionsDialog();
                return true;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After an expired-version reply, no further login is attempted.
                if (MainApp.isApiExpired()) {
                    toastText.setText(getResources().getString(R.string.api_expired_error));
                    toast.show();
                } else {
                    String user = email.getText().toString().trim();
                    String pass = password.getText().toString().trim();
                    String accountnum = account.getText().toString().trim();
                    String displayName = name.getText().toString().trim();
                    // Checks run in order: email, password, then account and name only once a
                    // server reply has required them. The first empty field gets focus and a
                    // toast.
                    if (user.length() == 0) {
                        email.requestFocus();
                        toastText.setText(getResources().getString(R.string.email_missing_error));
                        toast.show();
                    } else if (pass.length() == 0) {
                        password.requestFocus();
                        toastText.setText(getResources().getString(R.string.password_missing_error));
                        toast.show();
                    } else if (accountRequired && accountnum.length() == 0) {
                        account.requestFocus();
                        toastText.setText(getResources().getString(R.string.accountnum_missing_error));
                        toast.show();
                    } else if (usernameRequired && displayName.length() == 0) {
                        name.requestFocus();
                        toastText.setText(getResources().getString(R.string.username_missing_error));
                        toast.show();
                    } else {
                        // The four trimmed values travel as one JSON object. Account and name are
                        // sent even when empty.
                        JSONObject loginData = new JSONObject();
                        try {
                            loginData.put("email", user);
                            loginData.put("password", pass);
                            loginData.put("accountnum", accountnum);
                            loginData.put("name", displayName);
                            new AsyncTask<JSONObject, Void, Integer>() {
                                private ProgressDialog progressDialog;

                                @Override
                                protected void onPreExecute() {
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage(getResources().
                                            getString(R.string.signing_in));
                                    progressDialog.show();
                                }

                                protected Integer doInBackground(JSONObject... args) {
                                    // Runs off the main thread and returns the transporter's
                                    // result code, which onPostExecute switches on.
                                    return MainApp.getJsonTransporter().login(args[0]);
                                }

                                protected void onPostExecute(Integer result) {
                                    // Unlocks the orientation and dismisses the progress dialog
                                    // for every result, before the code is examined.
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    if (progressDialog != null) {
                                        if (progressDialog.isShowing()) {
                                            try {
                                                progressDialog.dismiss();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    // 0 means success; 410 marks this version expired; 503 means
                                    // the service is unavailable; -3 means bad credentials; -2 and
                                    // -1 reveal the name or account field and make it required.
                                    // Any other code only unlocks the orientation and dismisses
                                    // the progress dialog.
                                    switch (result) {
                                        case 0: {
                                            loginDialog.dismiss();
                                            if (refresh != null) {
                                                refresh.setActionView(R.layout.indeterminate_progress_action);
                                            }
                                            MainApp.onLoginCompleted(MainActivity.this);
                                        }
                                        break;
                                        case HttpURLConnection.HTTP_GONE: {
                                            MainApp.expireApi();
                                            toastText.setText("This application version has expired, plese download the latest applicaiton");
                                            toast.show();
                                        }
                                        break;
                                        case HttpURLConnection.HTTP_UNAVAILABLE: {
                                            toastText.setText("Service temporarily unavailable");
                                            toast.show();
                                        }
                                        break;
                                        case -3: {
                                            toastText.setText(getResources().
                                                    getString(R.string.invalid_credentials_error));
                                            toast.show();
                                        }
                                        break;
                                        case -2: {
                                            name.setVisibility(View.VISIBLE);
                                            TextView label = loginLayout.findViewById(R.id.login_name_label);
                                            label.setVisibility(View.VISIBLE);
                                            usernameRequired = true;
                                            name.requestFocus();
                                            toastText.setText(getResources().
                                                    getString(R.string.username_required_error));
                                            toast.show();
                                        }
                                        break;
                                        case -1: {
                                            account.setVisibility(View.VISIBLE);
                                            TextView label = loginLayout.findViewById(R.id.login_account_label);
                                            label.setVisibility(View.VISIBLE);
                                            accountRequired = true;
                                            account.requestFocus();
                                            toastText.setText(getResources().
                                                    getString(R.string.accountnum_required_error));
                                            toast.show();
                                        }
                                        break;
                                    }
                                }
                            }.execute(loginData);
                        } catch (JSONException e) {
                            // Do nothing
                        }
                    }
                }
            }
        });
        email.requestFocus();
        loginDialog.setContentView(loginLayout);
        loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        loginDialog.show();
        // Canceling the login dialog closes the whole activity, because the screen cannot work
        // without a session.
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MainActivity.this.finish();
            }
        });
        // Location permissions are requested while the dialog is up, with a rationale first if the
        // system asks for one.
        requestPermissions(this, true);
    }

    public void showPlayServicesDialog() {
        // When Play Services is unavailable, its error dialog is shown 500 ms later with request
        // code 1, and canceling it closes the activity.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                            resultCode, MainActivity.this, 1);
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            MainActivity.this.finish();
                        }
                    });
                    errorDialog.show();
                }
            }, 500);
        }
    }

    /**
     * Reloads users and statuses and refreshes the list fragment. The map is redrawn only when
     * markers are shown: the selected user's details and marker, or a zoom when only an index is
     * held. With no selection at all, the list fragment redraws the map itself.
     */
    public void updateListView(boolean setExtent) {
        Logger.v("updateListView(): Enter");
        setUsers();
        setStatuses();
        if (listFrag != null) {
            listFrag.copyUsers();
            listFrag.updateGroups();
            listFrag.updateList();
        }
        if (currentUsers != null && mapFrag != null) {
            mapFrag.setMarkers(currentUsers, setExtent);
            if (currentDetailsUser != null && currentUserIndex > -1) {
                // Must follow setUsers: it swaps the held user for the freshly loaded object with
                // the same id, so the details show new data.
                refreshCurrentDetailsUser();
                showDetails(currentDetailsUser);
                mapFrag.showUser(currentUserIndex);
            }
            if (currentDetailsUser == null && currentUserIndex > -1) {
                mapFrag.zoomUser(currentUserIndex);
            }
        }
        if (currentDetailsUser == null && currentUserIndex < 0) {
            if (listFrag != null) {
                listFrag.updateMap();
            }
        }
        Logger.v("updateListView(): Leave");
    }

    private void refreshCurrentDetailsUser() {
        // The first user with a matching id replaces the held one. With no match, the old object
        // stays.
        int userCount = users.size();
        for (int i = 0; i < userCount; i++) {
            User user = users.get(i);
            if (user.getUserId() == currentDetailsUser.getUserId()) {
                Logger.v(String.format(Locale.US, "refreshCurrentDetailsUser(): userId=%d", user.getUserId()));
                currentDetailsUser = user;
                break;
            }
        }
    }

    private void logUserDetails(String label, User user) {
        // Verbose log of one user's fields. Both timestamps are seconds converted to milliseconds
        // for formatting.
        Logger.v(String.format(Locale.US,
                "%s: time=%s id=%d number=%s name=%s landmark=%s street=%s city=%s state=%s zip=%s lat=%s lon=%s activityTime=%s",
                label,
                timestampToDateString(user.getPositionTimestamp() * 1000),
                user.getUserId(),
                user.getUserNum(),
                user.getUserName(),
                user.getLandmark(),
                user.getStreet(),
                user.getCity(),
                user.getState(),
                user.getZip(),
                user.getLat(),
                user.getLon(),
                timestampToDateString(user.getRecentActivityTimestamp() * 1000)));
    }

    /**
     * Logs the freshly loaded copy of the user with this id, so it can be compared in the log with
     * the held object that updateDetails just logged.
     */
    private void findAndLogUserDetails(int currentDetailsUserId) {
        int userCount = users.size();
        for (int i = 0; i < userCount; i++) {
            User user = users.get(i);
            if (user.getUserId() == currentDetailsUserId) {
                this.logUserDetails("User", user);
                break;
            }
        }
    }

    /**
     * Broadcasts arrive on the main thread, so each branch may touch views directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("update_list")) {
                updateListView(false);
            } else if (intent.getAction().equals("update_details")) {
                updateDetails();
            } else if (intent.getAction().equals("show_login")) {
                showLoginDialog();
            } else if (intent.getAction().equals("refresh_complete")) {
                if (refresh != null) {
                    Logger.v("onReceive(): Hiding progress indicator");
                    refresh.setActionView(null);
                } else {
                    Logger.v("onReceive(): refresh is null - starting delay");
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !isDestroyed()) {
                                if (refresh != null) {
                                    Logger.v("onReceive(): Hiding progress indicator");
                                    refresh.setActionView(null);
                                } else {
                                    Logger.v("onReceive(): refresh is null - starting delay");
                                    mUiHandler.postDelayed(this, ACTIVITY_INDICATOR_HIDE_DELAY);
                                }
                            }
                        }
                    }, ACTIVITY_INDICATOR_HIDE_DELAY);
                }
            }
        }
    };

    /**
     * QA sets col_url to 1 and Prod to 0. Both remove all users and clear the stored password and
     * etag, so the user signs in again.
     */
    public void showRepointDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Re-point application");
        builder.setNeutralButton("QA", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SetupTable.getInstance().set("col_url", 1);
                UsersTable.getInstance().deleteAll();
                SetupTable.getInstance().set("col_passowrd", "");
                SetupTable.getInstance().set("col_etag", 0);
            }
        }).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNegativeButton("Prod", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SetupTable.getInstance().set("col_url", 0);
                UsersTable.getInstance().deleteAll();
                SetupTable.getInstance().set("col_passowrd", "");
                SetupTable.getInstance().set("col_etag", 0);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    public void showRepointPasswordDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getResources().getString(R.string.pin_code));
        final EditText input = new EditText(this);
        alert.setView(input);
        // Only digits can be typed. The repoint dialog opens only when the trimmed entry equals
        // the fixed code; otherwise a toast reports a wrong PIN.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (input.getText().toString().trim().equals("8910")) {
                            dialog.cancel();
                            showRepointDialog();
                        } else {
                            final View layout = inflater.inflate(R.layout.custom_toast,
                                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));
                            final Toast toast = new Toast(MainActivity.this);
                            toast.setView(layout);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            final TextView message = layout.findViewById(R.id.toast_text);
                            message.setText("Incorrect PIN code");
                            toast.show();
                        }
                    }
                });
        alert.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        alert.show();
    }

    /**
     * Positions map to the labels in array order: view logs, send logs, send error reports,
     * repoint. The dialog closes after any choice.
     */
    public void showDebugOptionsDialog() {
        final String items[] = {getResources().getString(R.string.view_application_logs),
                getResources().getString(R.string.send_application_logs),
                getResources().getString(R.string.send_error_reports),
                getResources().getString(R.string.repoint)};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        ListView modeList = new ListView(this);
        modeList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1,
                android.R.id.text1, items));
        alert.setView(modeList);
        final Dialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        showDebugDialog();
                        break;
                    case 1:
                        Utilities.sendDebugLogs(MainActivity.this);
                        break;
                    case 2:
                        if (!Utilities.sendErrorReport(MainActivity.this)) {
                            final View layout = inflater.inflate(R.layout.custom_toast,
                                    (ViewGroup) findViewById(R.id.custom_toast_layout_id));
                            final Toast toast = new Toast(MainActivity.this);
                            toast.setView(layout);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            final TextView message = layout.findViewById(R.id.toast_text);
                            message.setText("No error reports available");
                            toast.show();
                        }
                        break;
                    case 3:
                        showRepointPasswordDialog();
                        break;
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void showDebugDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        ScrollView scrollView = new ScrollView(this);
        // Logger output is shown as HTML inside a scroll view.
        textView.setText(Html.fromHtml(Logger.getInstance().toStringEx()));
        textView.setPadding(12, 12, 12, 12);
        textView.setMovementMethod(new ScrollingMovementMethod());
        scrollView.addView(textView);
        alert.setView(scrollView);
        final Dialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Offers the system location settings when GPS is off; Cancel only closes the dialog.
     */
    public void showGPSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_disabled_message));
        builder.setPositiveButton(getResources().getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Request codes that tell this activity's permission result and settings return apart.
     */
    private static final int PERMISSIONS_REQUEST_ID = 1;
    private static final int SYSTEM_SETTINGS_ID = 2;

    /**
     * Returns only the location permissions not yet granted, so an empty array means both are
     * held.
     */
    private String[] checkPermissions(Activity activity) {
        List<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(ACCESS_FINE_LOCATION);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * True if the system wants a rationale shown for any of the given permissions.
     */
    private boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when nothing is left to request. The rationale dialog's OK calls back here
     * with showRationale false, so the second pass goes straight to the system request rather than
     * showing the rationale again.
     */
    private boolean requestPermissions(Activity activity, boolean showRationale) {
        String[] permissions = checkPermissions(activity);
        if (permissions.length > 0) {
            if (showRationale && shouldShowRationale(activity, permissions)) {
                showPermissionRequestRationale(activity);
            } else {
                ActivityCompat.requestPermissions(activity, permissions,
                        PERMISSIONS_REQUEST_ID);
            }
            return false;
        }
        return true;
    }

    /**
     * Any denial fails the check. An empty result array has nothing denied and counts as granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When a denial comes with no rationale, as after the user chose not to be asked again,
        // the app's settings page opens instead. Returning from it lands in onActivityResult,
        // which asks again.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ID: {
                if (allPermissionsGranted(grantResults)) {
                    permissionsGranted();
                } else {
                    if (!shouldShowRationale(MainActivity.this, permissions)) {
                        startApplicationSettingsActivity();
                    } else {
                        showPermissionRequestRationale(MainActivity.this);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SYSTEM_SETTINGS_ID:
                requestPermissions(MainActivity.this, true);
                break;
            default:
                break;
        }
    }

    public void showPermissionRequestRationale(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.permission_required));
        // Not cancelable, so the only way out is OK, which makes the system request.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> requestPermissions(activity, false));
        builder.show();
    }

    private void startApplicationSettingsActivity() {
        // Opens this app's own details page in system settings, started for a result so the
        // permission check runs again on return.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, SYSTEM_SETTINGS_ID);
    }

    /**
     * Turns on the map's my-location display once permission exists, if the map fragment has been
     * found.
     */
    private void permissionsGranted() {
        if (mapFrag != null) {
            mapFrag.enableMyLocation();
        }
    }
}
