/*
 * Runs the app's single screen: a navigation drawer, a sliding-up panel, a shared Google map, a
 * banner ad and an in-app purchase that removes ads. Fragments are swapped into one content frame
 * and found again by tag. onCreate commits the "Home" map fragment, then sets up location, map,
 * billing, ads, the drawer's favourites submenu and the first-open prompt, in that order.
 * Fragments reach the shared map through getMap and report favourite changes through
 * onFavouritesChanged. Location fixes are sent to the trip planner when it is visible, otherwise
 * to the home fragment. The purchase flag "upgradeStatus" in the "upgrade" preferences decides
 * whether ads and the upgrade menu item are shown.
 */
package com.obremex.vtlive.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.BaseFragment;
import app.fragment.BusStopMapFragment;
import app.fragment.FavouritesFragment;
import app.fragment.RouteSelectionFragment;
import app.fragment.SettingsFragment;
import app.fragment.StopSearchFragment;
import app.fragment.TripPlannerFragment;
import app.transit.LiveUtilities;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obremex.vtlive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import es.dmoral.toasty.Toasty;
import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the drawer, map-provider, fragment-listener, map-ready and purchase-update callbacks
 * itself, so every callback reads and writes the same fields below.
 */
@SuppressWarnings("StatementWithEmptyBody")
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BaseFragment.MapProvider, BaseFragment.BaseFragmentListener,
        OnMapReadyCallback, PurchasesUpdatedListener {

    /**
     * Null until onMapReady runs; getMap hands this to fragments, so they can receive null if they
     * ask before the map is ready.
     */
    private GoogleMap map;
    /**
     * The panel is collapsed by onBackPressed when it is expanded or anchored; its height is set
     * to half the screen in onCreate.
     */
    private SlidingUpPanelLayout slidingLayout;
    /**
     * Created in setupLocation, which onCreate runs before initMap and setupAds, because both
     * reach this client from their callbacks.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Drawer submenu that refreshFavorites empties and refills; it is only assigned when the
     * navigation view exists.
     */
    private Menu favoritesMenu;
    private AdView adView;
    /**
     * Used to close the drawer after a selection and by onBackPressed, which closes an open drawer
     * before any other back action.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Rebuilt on every setupBilling call; onPurchasesUpdated acknowledges purchases through
     * whichever client is current.
     */
    private BillingClient billingClient;
    /**
     * Filled in asynchronously by the SKU details query in setupBilling; the upgrade menu item
     * launches a purchase only once this is non-null.
     */
    private SkuDetails premiumDetails;
    /**
     * Built once and reused by every requestLocationUpdates call so all location subscriptions
     * share the same priority and timing.
     */
    private LocationRequest locationRequest;
    /**
     * onPause removes updates by passing this same object, so it must stay the instance that was
     * registered.
     */
    private LocationCallback locationCallback;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onBackPressed() {
        MultiAutoCompleteTextView searchBox =
                findViewById(R.id.searchBoxET);
        LinearLayout tripPlannerContainer =
                findViewById(R.id.tripPlannerContainer);
        // Looked up by the "Home" tag used in onCreate; the cast accepts null, so a missing
        // fragment falls through to the default branch.
        Fragment frag =
                (BusStopMapFragment) getSupportFragmentManager()
                        .findFragmentByTag("Home");
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (searchBox.getVisibility() == View.VISIBLE) {
            LiveUtilities.slideSearchBar(false, searchBox, this, this.getWindow());
        } else if (tripPlannerContainer.getVisibility() == View.VISIBLE) {
            // Closing the trip planner panel also pops the back stack, so one press both hides the
            // panel and performs the default back action.
            LiveUtilities.slideLayout(false, tripPlannerContainer, this);
            super.onBackPressed();
        } else if (frag != null && frag.isResumed()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        slidingLayout = findViewById(R.id.sliding_layout);
        // A transparent fade color keeps the map visible behind the panel while the panel is
        // expanded.
        slidingLayout.setCoveredFadeColor(Color.TRANSPARENT);

        View LLSlidingPanel = findViewById(R.id.sliding_panel_layout);
        ViewGroup.LayoutParams params = LLSlidingPanel.getLayoutParams();
        // The panel is sized to half the display height in pixels; for example, a 1920-pixel-tall
        // screen gives a 960-pixel panel.
        params.height = getResources().getDisplayMetrics().heightPixels / 2;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState draws the drawer icon in the toolbar to match the drawer's current open or
        // closed state.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // The titled submenu is added at runtime so refreshFavorites can rebuild it without
            // touching the menu items defined in the layout.
            favoritesMenu = navigationView.getMenu().addSubMenu("Favourite Stops");
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Crash reporting is switched on explicitly by building the core kit with disabled(false).
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder()
                .disabled(false)
                .build())
                .build());

        // The map fragment is registered under the "Home" tag, which the back handler, location
        // callback, menu handlers and onMapReady all use to find it again.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = new BusStopMapFragment();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, "Home");
        transaction.addToBackStack(null);
        transaction.commit();

        // setupLocation must run before initMap and setupAds, whose callbacks use locationClient;
        // refreshFavorites needs favoritesMenu, which was assigned above.
        setupLocation();
        initMap();
        setupBilling();
        setupAds();
        refreshFavorites();
        checkFirstOpen();
    }

    private void setupLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        // Fixes are requested at high accuracy every 20 000 ms, and can arrive as often as every 5
        // 000 ms when other apps request them sooner.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(20000);
        locationRequest.setFastestInterval(5000);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result can hold several batched fixes; each fix is routed separately, and the
                // fragment lookup is repeated for every fix.
                for (Location location : locationResult.getLocations()) {
                    TripPlannerFragment tripPlannerFragment = (TripPlannerFragment)
                            getSupportFragmentManager().findFragmentByTag("Trip Planner");
                    BusStopMapFragment homeFragment = (BusStopMapFragment)
                            getSupportFragmentManager().findFragmentByTag("Home");
                    // A visible trip planner takes priority, so the home fragment gets no updates
                    // while the planner is showing.
                    if (tripPlannerFragment != null && tripPlannerFragment.isVisible()) {
                        tripPlannerFragment.panToLocation(location);
                    } else if (homeFragment != null && homeFragment.isResumed()) {
                        homeFragment.updateLocation(location);
                        SharedPreferences rating =
                                getSharedPreferences("rating", Context.MODE_PRIVATE);
                        // The counter goes up once for each fix delivered to the home fragment.
                        // For example, a stored 98 becomes 99 and is saved; the next fix computes
                        // 100, which opens the dialog.
                        int openCount = rating.getInt("openCount", 0) + 1;
                        if (openCount % 100 == 0 && rating.getBoolean("askForRating", true)) {
                            showRatingDialog();
                        } else {
                            // The count is saved only while prompting is still allowed, so after
                            // "SURE" or "NOT EVER" the counter stops changing.
                            if (rating.getBoolean("askForRating", true))
                                rating.edit().putInt("openCount", openCount).apply();
                        }
                    }
                }
            }
        };
    }

    private void showRatingDialog() {
        // The incremented count is saved here because the callback skipped saving on the prompt
        // path. With a stored 99, this writes 100, so the next fix computes 101 and does not open
        // the dialog again.
        SharedPreferences rating =
                getSharedPreferences("rating", Context.MODE_PRIVATE);
        int openCount = rating.getInt("openCount", 0) + 1;
        rating.edit().putInt("openCount", openCount).apply();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage("Bus not here yet? Please rate " +
                getResources().getString(R.string.app_name) + " while you wait!");
        builder.setIcon(R.drawable.ic_menu_share_material);
        builder.setTitle("Rate " + getResources().getString(R.string.app_name));
        // Accepting turns off future prompts and opens the app's store listing through a market
        // URI.
        builder.setPositiveButton("SURE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LiveUtilities.logSelectContent(firebaseAnalytics, "Rating: SURE");
                getSharedPreferences("rating", Context.MODE_PRIVATE).edit().putBoolean("askForRating", false).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.vtlive"));
                startActivity(intent);
            }
        });
        // Declining only logs the choice; askForRating stays true, so the prompt returns after
        // another 100 counted fixes.
        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LiveUtilities.logSelectContent(firebaseAnalytics, "Rating: NOT NOW");
            }
        });
        // Stops all future prompts, the same as accepting, but without opening the store.
        builder.setNeutralButton("NOT EVER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LiveUtilities.logSelectContent(firebaseAnalytics, "Rating: NOT EVER");
                getSharedPreferences("rating", Context.MODE_PRIVATE).edit().putBoolean("askForRating", false).apply();
            }
        });
        // The dialog cannot be dismissed with back or an outside tap, so every prompt ends in one
        // of the three logged choices.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Favourites are stored with the stop identifier as the key and the menu title as the value;
     * onNavigationItemSelected maps a title back to its key.
     */
    private void refreshFavorites() {
        SharedPreferences favPreferences =
                getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
        // The submenu is emptied first so that repeated refreshes do not duplicate entries.
        favoritesMenu.clear();

        for (Map.Entry<String, ?> entry :
                favPreferences.getAll().entrySet()) {

            // Entries whose key fails LiveUtilities.isValidFavoriteStop are deleted from the
            // preferences rather than shown, so bad keys are removed on the next refresh.
            if (LiveUtilities.isValidFavoriteStop(entry.getKey())) {
                favoritesMenu.add(entry.getValue().toString());
            } else {
                favPreferences.edit().remove(entry.getKey()).apply();
            }
        }

        // apply() updates the in-memory preferences at once, so this emptiness check already
        // reflects the removals made above.
        if (favPreferences.getAll().isEmpty()) {
            // The placeholder text must match the string that onNavigationItemSelected checks for,
            // or tapping it would be handled as a stop.
            favoritesMenu.add("No favourites yet!");
        } else {
            int icon = android.R.drawable.btn_star_big_on;

            // The star icon is set on every item, including titles added in this same refresh.
            for (int i = 0; i < favoritesMenu.size(); i++) {
                MenuItem item = favoritesMenu.getItem(i);
                item.setIcon(icon);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Once the purchase flag is set, the remove-ads item is hidden so it cannot be bought
        // again from this menu.
        SharedPreferences upgradePreferences =
                getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        Boolean upgradeStatus = upgradePreferences.getBoolean("upgradeStatus", false);
        if (upgradeStatus) {
            menu.findItem(R.id.action_update).setVisible(false);
        }
        // Refreshes the date label each time the options menu is built.
        LiveUtilities.setTodayDate((TextView) findViewById(R.id.textViewDate));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search depends on the screen: on home it toggles the inline search box, in the trip
        // planner it does nothing, and elsewhere it opens the separate stop search screen.
        if (id == R.id.action_search) {
            TripPlannerFragment fragment =
                    (TripPlannerFragment) getSupportFragmentManager()
                            .findFragmentByTag("Trip Planner");
            final BusStopMapFragment homeFragment =
                    (BusStopMapFragment) getSupportFragmentManager()
                            .findFragmentByTag("Home");
            if (homeFragment != null && homeFragment.isResumed()) {
                LiveUtilities.logSelectContent(firebaseAnalytics, "Search");
                LiveUtilities.uncheckAllMenuItems(navigationView);
                homeFragment.toggleSearchBox();
            } else if (fragment != null && fragment.isResumed()) {

            } else {
                StopSearchFragment searchFrag =
                        (StopSearchFragment) getSupportFragmentManager()
                                .findFragmentByTag("Search");
                // A new search fragment is committed only when one is not already visible, so
                // repeated taps do not stack copies on the back stack.
                if (searchFrag == null || !searchFrag.isVisible()) {
                    LiveUtilities.logSelectContent(firebaseAnalytics, "Old Search");
                    StopSearchFragment fragment2 = new StopSearchFragment();
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment2, "Search");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
            return true;
        } else if (id == R.id.action_about) {
            LiveUtilities.logSelectContent(firebaseAnalytics, "About");
            View root = findViewById(R.id.content_frame);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.US);
            Snackbar.make(root, "Developed by Alex Morgan © " +
                            sdf.format(new Date()) +
                            "\nv 1.10.9",
                    Snackbar.LENGTH_LONG).setAction("About", null).show();
            return true;
        } else if (id == R.id.action_update) {
            // A purchase can start only when the client is connected and the premium SKU details
            // have arrived; the result comes back through onPurchasesUpdated.
            if (billingClient.isReady() && premiumDetails != null) {
                BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
                billingFlowParams.setSkuDetails(premiumDetails);
                BillingFlowParams billingResult = billingFlowParams.build();
                billingClient.launchBillingFlow(this, billingResult);
            } else {
                // When billing is not ready, a fresh client is built and connected so that a later
                // tap can succeed; the user is asked to try again.
                setupBilling();
                Toasty.error(this, "Please try again!", Toast.LENGTH_LONG, true).show();
            }
            LiveUtilities.logSelectContent(firebaseAnalytics, "Remove Ads");
            return true;
        } else if (id == R.id.privacy_policy) {
            LiveUtilities.logSelectContent(firebaseAnalytics, "Privacy Policy");
            // Opens the privacy policy page in whatever app handles web links.
            Intent miGitHubRepoPage = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://docs.example/metro_vancouver_transit_live"));
            startActivity(miGitHubRepoPage);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume: ads are paused and location updates are removed using the same
        // callback instance that was registered.
        adView.pause();
        locationClient.removeLocationUpdates(locationCallback);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request made by checkFirstOpen.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // The permission is checked again directly before the location APIs that
                    // require it are called.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                        // The map may not be ready yet; onMapReady positions the camera on its own
                        // in that case.
                        if (map != null) {
                            map.setMyLocationEnabled(true);
                            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // With a last known fix, the camera animates to it at zoom 16;
                                    // without one, it jumps to a fixed coordinate at the wider
                                    // zoom 14.
                                    if (location != null) {
                                        map.animateCamera(CameraUpdateFactory
                                                .newLatLngZoom(new LatLng(location.getLatitude(),
                                                        location.getLongitude()), 16));
                                    } else {
                                        location = new Location("");
                                        location.setLatitude(49.283183);
                                        location.setLongitude(-123.119114);
                                        map.moveCamera(CameraUpdateFactory
                                                .newLatLngZoom(new LatLng(location.getLatitude(),
                                                        location.getLongitude()), 14));
                                    }
                                }
                            });
                        }
                    }
                } else {
                    LiveUtilities.logSelectContent(firebaseAnalytics, "Location permission denied");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Ads are hidden and paused, or shown and resumed, on every resume, so a purchase made
        // elsewhere takes effect on return.
        SharedPreferences upgradePreferences =
                getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        Boolean upgradeStatus = upgradePreferences.getBoolean("upgradeStatus", false);
        if (upgradeStatus) {
            adView.setVisibility(View.GONE);
            adView.pause();
        } else {
            adView.setVisibility(View.VISIBLE);
            adView.resume();
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Passing the current looper delivers fixes on the main thread, where the callback can
            // safely touch fragments and preferences.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
        // Stop data is reloaded when it is null or empty, so that screens depending on it have
        // data after resume.
        if (LiveUtilities.getStopList() == null || LiveUtilities.getStopList().isEmpty())
            LiveUtilities.loadPropertiesLists(this);
        LiveUtilities.setTodayDate((TextView) findViewById(R.id.textViewDate));
        super.onResume();
    }

    private void checkFirstOpen() {
        SharedPreferences firstOpenPreferences =
                getSharedPreferences("firstOpen", Context.MODE_PRIVATE);
        // The default is true, so a missing key means this is the first launch.
        Boolean firstOpenStatus = firstOpenPreferences.getBoolean("firstOpenStatus", true);
        if (firstOpenStatus) {
            // On the first launch the drawer is opened, the flag is cleared so this happens only
            // once, and location permission is requested; the answer goes to
            // onRequestPermissionsResult with code 1.
            drawerLayout.openDrawer(Gravity.START);
            firstOpenPreferences.edit().putBoolean("firstOpenStatus", false).apply();

            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    private void setupAds() {
        MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));
        adView = findViewById(R.id.adView);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        // Each failed load starts a new plain request right away.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                AdRequest adRequest =
                        new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });

        SharedPreferences upgradePreferences =
                getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        Boolean upgradeStatus = upgradePreferences.getBoolean("upgradeStatus", false);
        // Upgraded users get no initial ad load; onResume also keeps the view hidden for them.
        if (!upgradeStatus)
            adView.post(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // With location permission, the last known fix is attached to the ad
                        // request when one exists; otherwise a request without location is loaded.
                        locationClient.getLastLocation().addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    AdRequest.Builder builder =
                                            new AdRequest.Builder();
                                    builder.setLocation(location);
                                    AdRequest adRequest = builder.build();
                                    adView.loadAd(adRequest);
                                } else {
                                    AdRequest adRequest =
                                            new AdRequest.Builder().build();
                                    adView.loadAd(adRequest);
                                }
                            }
                        });
                    } else {
                        AdRequest adRequest =
                                new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                }
            });
    }

    private void setupBilling() {
        // A new client is built on each call, replacing the field; purchase results are routed to
        // onPurchasesUpdated through setListener(this).
        BillingClient.Builder builder =
                BillingClient.newBuilder(this);
        // The billing library requires pending purchases to be enabled before the client can be
        // built.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup succeeds, cached in-app purchases are read and the flag is set to
                // match. If setup fails, or the result or list is null, the stored flag keeps its
                // previous value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SharedPreferences.Editor upgradePreferences =
                            getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit();
                    Purchase.PurchasesResult purchasesResult =
                            billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult != null) {
                        List<Purchase> purchases = purchasesResult.getPurchasesList();
                        if (purchases != null) {
                            if (!purchases.isEmpty()) {
                                // The flag ends up true if any purchase has the SKU "premium",
                                // compared without regard to case. For example, [other, premium]
                                // writes false and then true and stops; [other] writes false.
                                for (Purchase purchase : purchases) {
                                    if (purchase.getSku().equalsIgnoreCase("premium")) {
                                        upgradePreferences.putBoolean("upgradeStatus", true).apply();
                                        break;
                                    } else {
                                        upgradePreferences.putBoolean("upgradeStatus", false).apply();
                                    }
                                }
                            } else {
                                upgradePreferences.putBoolean("upgradeStatus", false).apply();
                            }
                        }
                    }
                }

                // The SKU details query runs whether or not setup succeeded; its own response code
                // decides whether premiumDetails is set.
                List<String> skuList = new ArrayList<>();
                skuList.add("premium");
                SkuDetailsParams.Builder params =
                        SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            // Only the first SKU that matches "premium" is kept, and it becomes
                            // the product the upgrade item launches.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().equalsIgnoreCase("premium")) {
                                    premiumDetails = skuDetails;
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void initMap() {
        // The map fragment is part of the layout and is found by id, not by tag; its ready
        // callback is onMapReady.
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.main_map);
        if (fm != null) {
            fm.getMapAsync(this);
        }
    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void onFavouritesChanged() {
        refreshFavorites();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The built-in my-location button, zoom controls and map toolbar are turned off, while the
        // compass and rotate gestures stay on.
        LiveUtilities.setMapStyle(map, this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // One custom view is used for every marker, and the marker title prefix selects its
        // layout: direction markers, "~" trip-step markers with HTML text, and plain stop markers.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @SuppressLint("InflateParams")
            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.info_window_main_map, null);
                TextView tvTitle = v.findViewById(R.id.info_windowTitleTV);
                TextView tvSnippet2 = v.findViewById(R.id.info_windowSnippetTV);
                TextView tvSnippet1 = v.findViewById(R.id.info_windowDescriptionTV);
                TextView tvRefresh = v.findViewById(R.id.info_windowRefreshTV);

                // For direction markers the snippet becomes the headline and the title becomes the
                // second line; no tap hint is shown.
                if (marker.getTitle().startsWith("Direction")) {
                    tvTitle.setText(marker.getSnippet());
                    tvSnippet2.setVisibility(View.VISIBLE);
                    tvSnippet2.setText(marker.getTitle());
                    tvSnippet1.setVisibility(View.GONE);
                    tvRefresh.setVisibility(View.GONE);
                } else if (marker.getTitle().startsWith("~")) {
                    // For trip-step markers the snippet and the title (with every "~" removed) are
                    // parsed as HTML, with a hint that a tap moves to the next step.
                    tvTitle.setText(Html.fromHtml(marker.getSnippet()));
                    tvSnippet2.setVisibility(View.VISIBLE);
                    tvSnippet2.setText(Html.fromHtml(marker.getTitle().replace("~", "")));
                    tvSnippet1.setVisibility(View.GONE);
                    tvRefresh.setVisibility(View.VISIBLE);
                    tvRefresh.setText("tap for next step");
                } else {
                    // For stop markers the headline joins the title and snippet with " @ "; for
                    // example, title "A" and snippet "B" show "A @ B".
                    tvTitle.setText(marker.getTitle()
                            .concat(" @ ")
                            .concat(marker.getSnippet()));
                    tvSnippet2.setVisibility(View.GONE);
                    tvSnippet1.setVisibility(View.GONE);
                    tvSnippet1.setText("Stop # ");
                    tvRefresh.setVisibility(View.VISIBLE);
                    tvRefresh.setText("tap to refresh");
                }

                return v;
            }

            // getInfoWindow never returns null, so this is never used and the whole window comes
            // from the custom view.
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // The map is handed to the home fragment, and the camera placed, only when that fragment
        // is resumed; otherwise the map is only stored and styled.
        final BusStopMapFragment fragment =
                (BusStopMapFragment) getSupportFragmentManager()
                        .findFragmentByTag("Home");
        if (fragment != null && fragment.isResumed()) {
            fragment.setMap(map);
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                // The home fragment always receives a location: the last known fix at zoom 16, or
                // the fixed fallback coordinate at zoom 14 when there is no fix or no permission.
                locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            fragment.updateLocation(location);
                            map.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(location.getLatitude(),
                                            location.getLongitude()), 16));
                        } else {
                            location = new Location("");
                            location.setLatitude(49.283183);
                            location.setLongitude(-123.119114);
                            fragment.updateLocation(location);
                            map.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(location.getLatitude(),
                                            location.getLongitude()), 14));
                        }
                    }
                });
            } else {
                Location location = new Location("");
                location.setLatitude(49.283183);
                location.setLongitude(-123.119114);
                fragment.updateLocation(location);
                map.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), 14));
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any response other than OK with a non-null list, including a user cancellation, shows
        // the failure toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only completed purchases are handled; pending ones fall through with no changes
                // or messages until a later update.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Play Billing requires completed purchases to be acknowledged; a failed
                    // acknowledgement is only logged, and the upgrade below is still granted.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams2 =
                                acknowledgePurchaseParams.build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams2, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult1) {
                                if (billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    LiveUtilities.logSelectContent(firebaseAnalytics, "Purchase NOT acknowledged");
                                }
                            }
                        });
                    }
                    // Ads are hidden at once and the flag is saved, so onResume,
                    // onCreateOptionsMenu and setupAds keep ads off from then on.
                    adView.setVisibility(View.GONE);
                    adView.pause();
                    getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit()
                            .putBoolean("upgradeStatus", true).apply();
                    // The logged price and currency are fixed values, not read from
                    // premiumDetails.
                    PurchaseEvent purchaseEvent =
                            new PurchaseEvent().
                                    putItemPrice(new BigDecimal("4.99"))
                                    .putCurrency(Currency.getInstance("CAD"))
                                    .putSuccess(true);
                    Answers.getInstance().logPurchase(purchaseEvent);
                    Toasty.success(this, "Transaction completed!", Toast.LENGTH_LONG, true).show();
                }
            }
        } else {
            Toasty.error(this, "Transaction not completed!", Toast.LENGTH_LONG, true).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home reuses the existing tagged instance; if the fragment is missing or already resumed,
        // the drawer is just closed.
        if (id == R.id.nav_home) {
            Fragment fragment = (BusStopMapFragment) getSupportFragmentManager()
                    .findFragmentByTag("Home");
            if (null == fragment || fragment.isResumed()) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment, "Home");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else if (id == R.id.nav_map_schedules) {
            LiveUtilities.logSelectContent(firebaseAnalytics, "BusRoutes");
            Fragment fragment = (RouteSelectionFragment) getSupportFragmentManager()
                    .findFragmentByTag("Routes Map");
            // Each screen item only closes the drawer when its tagged fragment is already visible;
            // otherwise a new instance replaces the content frame and is added to the back stack.
            if (fragment != null && fragment.isVisible()) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                RouteSelectionFragment fragment1 = new RouteSelectionFragment();
                Bundle args = new Bundle();
                // The bus routes map and the schedules use the same fragment class under different
                // tags and arguments: train=false here, and type="online" for schedules.
                args.putBoolean("train", false);
                fragment1.setArguments(args);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment1, "Routes Map");
                transaction.addToBackStack(null);
                transaction.commit();
            }

        } else if (id == R.id.nav_schedules) {
            LiveUtilities.logSelectContent(firebaseAnalytics, "BusSchedules");
            Fragment fragment = (RouteSelectionFragment) getSupportFragmentManager()
                    .findFragmentByTag("Routes");
            if (fragment != null && fragment.isVisible()) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                RouteSelectionFragment fragment1 = new RouteSelectionFragment();
                Bundle args = new Bundle();
                args.putString("type", "online");
                fragment1.setArguments(args);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment1, "Routes");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else if (id == R.id.nav_trip_planner) {
            // The trip planner lives inside the home fragment; if home is not resumed, home is
            // brought back first and then asked to show the planner.
            Fragment fragment2 = (TripPlannerFragment) getSupportFragmentManager()
                    .findFragmentByTag("Trip Planner");
            if (fragment2 != null && fragment2.isVisible()) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                LiveUtilities.logSelectContent(firebaseAnalytics, "TripPlanner");
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag("Home");
                if (fragment != null) {
                    BusStopMapFragment frag = (BusStopMapFragment) fragment;
                    if (fragment.isResumed()) {
                        frag.showTripPlanner();
                    } else {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment, "Home");
                        transaction.addToBackStack(null);
                        transaction.commit();
                        frag.showTripPlanner();
                    }
                }
            }
        } else if (id == R.id.nav_settings) {
            Fragment fragment = (SettingsFragment) getSupportFragmentManager()
                    .findFragmentByTag("Settings");
            if (fragment != null && fragment.isVisible()) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                LiveUtilities.logSelectContent(firebaseAnalytics, "Settings");
                // The found fragment is replaced with a new SettingsFragment, so every open
                // creates a fresh settings screen.
                fragment = new SettingsFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment, "Settings");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else if (!item.getTitle().toString().equalsIgnoreCase("No favourites yet!")) {
            SharedPreferences favPreferences =
                    getSharedPreferences("rememberFavorites", Context.MODE_PRIVATE);
            String stopDescription;
            // When the title has "@" followed by text, the description is the trimmed text after
            // the first "@"; for example, "A @ B" gives "B". A title such as "A@", with nothing
            // after the "@", is kept whole.
            if (item.getTitle().toString().split("@").length > 1) {
                int index = item.getTitle().toString().indexOf("@");
                stopDescription = item.getTitle().toString().substring(index + 1).trim();
            } else {
                stopDescription = item.getTitle().toString();
            }
            String stopNumber = "";

            // The stop number is the key whose saved title equals the item title, ignoring case;
            // if several match the last one wins, and if none match it stays empty.
            for (Map.Entry<String, ?> entry : favPreferences.getAll().entrySet()) {
                if (item.getTitle().toString().equalsIgnoreCase((String) entry.getValue())) {
                    stopNumber = entry.getKey();
                }
            }

            BusStopMapFragment fragment =
                    (BusStopMapFragment) getSupportFragmentManager()
                            .findFragmentByTag("Home");
            if (fragment != null && fragment.isResumed()) {
                // A description that still holds "@" uses the text after it; for example, the
                // title "A @ B @ C" gives the marker label "C".
                String[] split = stopDescription.split("@");
                if (split.length > 1)
                    fragment.addStopMarker(stopNumber, split[1].trim());
                else
                    fragment.addStopMarker(stopNumber, stopDescription);
            } else {
                // When home is not active, the favourite opens on its own screen with the name and
                // number passed as arguments.
                FavouritesFragment fragment2 = new FavouritesFragment();
                Bundle args = new Bundle();
                args.putString("stopName", stopDescription);
                args.putString("stopNumber", stopNumber);
                fragment2.setArguments(args);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment2, "Favorites");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        // The drawer is closed after every selection, and returning true shows the item as
        // selected.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.START);
        return true;
    }
}
