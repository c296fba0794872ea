/*
 * Runs the main ride-comparison screen: a map with origin and destination markers, one row per
 * ride provider showing a price and a pickup time, and buttons that open one provider's app
 * directly or pick the cheapest or closest one. Map taps, the place picker and typed addresses all
 * hand the new origin or destination to LassuLocationManager, and the change callbacks then move
 * the markers and call refreshEverything. That refresh starts the provider car loads and the price
 * estimates. Each car load reports back through a callback posted to the handler, which draws
 * markers and asks the directions API for a pickup time. A shared counter tracks outstanding
 * loads; while it is above zero the refresh item spins and the cheapest and closest buttons refuse
 * to choose. Pickup times meet in a bimap keyed by time, so the smallest key names the closest
 * provider.
 */
package com.tellaza.lassu.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Objects;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.R;
import com.tellaza.lassu.activity.LocationListActivity;
import com.tellaza.lassu.analytics.Analytics;
import com.tellaza.lassu.api.UberApi;
import com.tellaza.lassu.behavior.StartActivityBehavior;
import com.tellaza.lassu.enums.Provider;
import com.tellaza.lassu.events.AnalyticsEvent;
import com.tellaza.lassu.interfaces.Locatable;
import com.tellaza.lassu.interfaces.OnDestinationChangeListener;
import com.tellaza.lassu.interfaces.OnOriginChangeListener;
import com.tellaza.lassu.location.GeocodingHelper;
import com.tellaza.lassu.location.GoogleDirectionsApi;
import com.tellaza.lassu.manager.LassuLocationManager;
import com.tellaza.lassu.manager.SharedPreferencesManager;
import com.tellaza.lassu.manager.StartActivityManager;
import com.tellaza.lassu.manager.TaxiPriceManager;
import com.tellaza.lassu.model.uber.PriceEstimate;
import com.tellaza.lassu.model.uber.PriceEstimateResponse;
import com.tellaza.lassu.model.uber.TimeEstimate;
import com.tellaza.lassu.model.uber.TimeEstimateResponse;
import com.tellaza.lassu.object.Flywheel;
import com.tellaza.lassu.object.InstantCab;
import com.tellaza.lassu.object.Lyft;
import com.tellaza.lassu.object.SideCar;
import com.tellaza.lassu.object.UberX;
import com.tellaza.lassu.service.NotificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Listens to four provider loaders and to both location changes; every registration made in
 * onCreate is undone in onDestroy.
 */
public class MainFragment extends AbsLocationEnabledFragment implements OnDestinationChangeListener, OnOriginChangeListener,
        Flywheel.FlywheelLoadingListener, InstantCab.InstantCabLoadingListener, Lyft.LyftLoadingListener, SideCar.SideCarLoadingListener {

    private SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    private Geocoder mGeocoder;

    private TextView mFlywheelPrice, mUberXPrice, mLyftPrice, mSideCarPrice, mInstantCabPrice;
    private TextView mFlywheelClosest, mUberXClosest, mLyftClosest, mSideCarClosest, mInstantCabClosest;
    private TextView mOriginTextView, mDestinationTextView;
    private Button mSideCarButton, mUberXButton, mLyftButton, mInstantCabButton, mFlywheelButton,
            mCheapestRideButton, mClosestRideButton;
    private MenuItem mRefreshMenuItem;
    private Marker mDestinationMarker, mOriginMarker;
    /**
     * Markers drawn for each provider; each list is cleared and refilled in place on every
     * successful load of that provider, and UberX has no list because no UberX cars are drawn.
     */
    private List<Marker> mSideCarMarkers = new ArrayList<>(), mLyftMarkers = new ArrayList<>(),
            mInstantCabMarkers = new ArrayList<>(),
            mFlywheelMarkers = new ArrayList<>();
    /**
     * One Toast reused by displayToast, so a new message replaces the text of the one showing
     * instead of queuing another.
     */
    private Toast mToast;
    /**
     * True while the help overlay is shown or growing in; revealHelpOverlay flips it to choose the
     * direction of the next animation.
     */
    private boolean mHelpRevealed;
    private RelativeLayout mHelpOverlay;
    /**
     * Activity kept from onAttach, used for overridePendingTransition after starting the picker
     * and as the context for launching provider apps.
     */
    private Activity mActivity;

    /**
     * Mirror of mLoadingCount being above zero, written only by loading(); findCheapestRide and
     * findClosestRide read it to refuse a pick while any load is outstanding.
     */
    private final AtomicBoolean mLoading = new AtomicBoolean(false);
    /**
     * Number of loads started but not yet finished; each start adds one and each success or
     * failure subtracts one.
     */
    private final AtomicInteger mLoadingCount = new AtomicInteger(0);
    /**
     * Target of every loader callback post, so views are updated from the handler's thread instead
     * of from the thread that reported the load.
     */
    private final Handler mHandler = new Handler();
    /**
     * Pickup time to provider. Because this is a bimap, each provider holds at most one time and
     * each time belongs to one provider; forcePut replaces either clash, so when two providers
     * report exactly the same time the later one takes the key.
     */
    private final HashBiMap<Float, Provider> mClosestRideMap = HashBiMap.create();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored because overridePendingTransition and startProviderApp need the hosting activity.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is not called, and that is where the refresh item used
        // for the loading spinner is found.
        setHasOptionsMenu(true);
        mGeocoder = new Geocoder(getActivity());
        // Registers with the four loaders through their static methods; the matching unregister
        // calls are in onDestroy.
        SideCar.registerLoadingListener(this);
        Lyft.registerLoadingListener(this);
        InstantCab.registerLoadingListener(this);
        Flywheel.registerLoadingListener(this);
        // Origin and destination changes arrive at onOriginChanged and onDestinationChanged;
        // onDestroy clears both listeners by passing null.
        LassuLocationManager.setOnOriginChangeListener(this);
        LassuLocationManager.setOnDestinationChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // The map is a child fragment declared in the inflated layout, so it is looked up through
        // the child fragment manager instead of being created here.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mHelpOverlay = (RelativeLayout) v.findViewById(R.id.help_overlay);
        // Tapping the overlay while it is shown hides it, because revealHelpOverlay toggles.
        mHelpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealHelpOverlay();
            }
        });
        mOriginTextView = (TextView) v.findViewById(R.id.origin);
        mOriginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationListActivity.class);
                // Request code 1001 marks the pick as the origin; onActivityResult and
                // getLocationFromNameAsynchronously both switch on it.
                startActivityForResult(intent, 1001);
                // The transition has to be set right after the start call for it to apply to that
                // launch.
                mActivity.overridePendingTransition(R.anim.activity_slide_up_from_bottom, R.anim.activity_fade_out);
            }
        });
        mDestinationTextView = (TextView) v.findViewById(R.id.destination);
        mDestinationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationListActivity.class);
                // Request code 1002 marks the pick as the destination.
                startActivityForResult(intent, 1002);
                mActivity.overridePendingTransition(R.anim.activity_slide_up_from_bottom, R.anim.activity_fade_out);
            }
        });
        mSideCarButton = (Button) v.findViewById(R.id.side_car_title);
        mSideCarClosest = (TextView) v.findViewById(R.id.side_car_closest);
        mSideCarPrice = (TextView) v.findViewById(R.id.side_car_price);
        // Each provider button launches that provider's app through its StartActivityBehavior,
        // then reports the tap both to the event bus and to tracking.
        mSideCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.SIDE_CAR));
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Sidecar"));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.SIDECAR,
                        null
                );
            }
        });
        mLyftButton = (Button) v.findViewById(R.id.lyft_title);
        mLyftClosest = (TextView) v.findViewById(R.id.lyft_closest);
        mLyftPrice = (TextView) v.findViewById(R.id.lyft_price);
        mLyftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.LYFT));
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Lyft"));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.LYFT,
                        null
                );
            }
        });
        mInstantCabButton = (Button) v.findViewById(R.id.instantcab_title);
        mInstantCabClosest = (TextView) v.findViewById(R.id.instantcab_closest);
        mInstantCabPrice = (TextView) v.findViewById(R.id.instantcab_price);
        mInstantCabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.INSTANTCAB));
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Instantcab"));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.INSTANTCAB,
                        null
                );
            }
        });
        mUberXButton = (Button) v.findViewById(R.id.uber_title);
        mUberXClosest = (TextView) v.findViewById(R.id.uber_closest);
        mUberXPrice = (TextView) v.findViewById(R.id.uberX_price);
        mUberXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.UBER));
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Uber"));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.UBER,
                        null
                );
            }
        });
        mFlywheelButton = (Button) v.findViewById(R.id.flywheel_title);
        mFlywheelClosest = (TextView) v.findViewById(R.id.flywheel_closest);
        mFlywheelPrice = (TextView) v.findViewById(R.id.flywheel_price);
        mFlywheelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.FLYWHEEL));
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Flywheel"));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.FLYWHEEL,
                        null
                );
            }
        });
        mCheapestRideButton = (Button) v.findViewById(R.id.cheapest_ride_button);
        mCheapestRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findCheapestRide also launches the app it picks; its return value, a lower-cased
                // provider name or "none", becomes the analytics property.
                final String cheapest = findCheapestRide();
                Map<String, Object> props = new HashMap<String, Object>() {{
                    put("cheapest", cheapest);
                }};
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Cheapest", props));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.CHEAPEST,
                        null
                );
            }
        });
        mClosestRideButton = (Button) v.findViewById(R.id.closest_ride_button);
        mClosestRideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findClosestRide launches its pick too, and its result is recorded the same way.
                final String closest = findClosestRide();
                Map<String, Object> props = new HashMap<String, Object>() {{
                    put("closest", closest);
                }};
                LassuApplication.getEventBus().post(new AnalyticsEvent("Click Closest", props));
                LassuApplication.trackEvent(
                        Analytics.Category.MAIN_FRAGMENT,
                        Analytics.Action.BUTTON_PRESS,
                        Analytics.Label.CLOSEST,
                        null
                );
            }
        });

        // Configured once per view creation; if getMap returns null here, mGoogleMap stays null
        // and every later map step is skipped.
        setupGoogleMap();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LassuApplication.trackWithFacebook(mActivity);
        LassuApplication.trackPageView("MainFragment");
        NotificationService.toggle();
        // The flag is written before the overlay appears, so the automatic help shows only on the
        // first resume, revealed 500 ms later through mHandler.
        if (!SharedPreferencesManager.getHasSeenFirstHelp()) {
            SharedPreferencesManager.setHasSeenFirstHelp(true);
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            revealHelpOverlay();
                        }
                    },
                    500
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes each registration from onCreate so the loaders and the location manager stop
        // calling back into this instance.
        SideCar.unregisterLoadingListener(this);
        Lyft.unregisterLoadingListener(this);
        InstantCab.unregisterLoadingListener(this);
        Flywheel.unregisterLoadingListener(this);
        LassuLocationManager.setOnOriginChangeListener(null);
        LassuLocationManager.setOnDestinationChangeListener(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        // Kept so loading() can swap the refresh icon for a progress view; it stays null until the
        // menu is built, which is why loading() checks it.
        mRefreshMenuItem = menu.findItem(R.id.action_refresh);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshEverything();
                break;
            case R.id.action_help:
                revealHelpOverlay();
                break;
            case R.id.action_mail:
                // Feedback opens through a chooser on a mailto intent; when no app can handle it,
                // the ActivityNotFoundException turns into a toast.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@mail.example", null));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback re: Lassu");
                try {
                    startActivity(Intent.createChooser(mailIntent, getString(R.string.send_feedback)));
                } catch (ActivityNotFoundException e) {
                    displayToast(getString(R.string.no_mail_client));
                }
                break;
            default:
                // Unhandled items go to the superclass, and its result becomes the return value.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code says which end was picked (1001 origin, 1002 destination), and the
        // result code says how: 2001 carries a lat/lng pair, 2002 an address string that still
        // needs geocoding. Results with null data or other codes are ignored.
        switch (requestCode) {
            case 1001:
                if (data != null) {
                    switch (resultCode) {
                        case 2001:
                            double[] latLng = data.getDoubleArrayExtra("extra.com.tellaza.lassu.selected_lat_lng");
                            // A pair with either coordinate exactly zero is taken as no selection
                            // and leaves the origin unchanged; for example {0.0, 0.0} is dropped.
                            if (latLng[0] != 0 && latLng[1] != 0) {
                                LassuLocationManager.setOrigin(new LatLng(latLng[0], latLng[1]), "selected place");
                            }
                            return;
                        case 2002:
                            String address = data.getStringExtra("extra.com.tellaza.lassu.selected_address");
                            // Only starts the lookup and then falls through to the return; the
                            // origin is set later, when geocoding finishes.
                            getLocationFromNameAsynchronously(address, requestCode);
                        default:
                            return;
                    }
                }
                return;
            case 1002:
                if (data != null) {
                    switch (resultCode) {
                        case 2001:
                            double[] latLng = data.getDoubleArrayExtra("extra.com.tellaza.lassu.selected_lat_lng");
                            // Same zero check, applied to the destination.
                            if (latLng[0] != 0 && latLng[1] != 0) {
                                LassuLocationManager.setDestination(new LatLng(latLng[0], latLng[1]), "selected place");
                            }
                            return;
                        case 2002:
                            String address = data.getStringExtra("extra.com.tellaza.lassu.selected_address");
                            getLocationFromNameAsynchronously(address, requestCode);
                        default:
                            return;
                    }
                }
                return;
        }
    }

    /**
     * Compares the best prices of SideCar, Lyft, UberX and InstantCab in that order and keeps the
     * lowest. The strict less-than means a tie keeps the earlier provider: with SideCar and UberX
     * both at 12.0, SideCar wins. A provider without a price holds positive infinity, which never
     * beats the starting value, so when no provider has a price the choice stays null and the user
     * is asked to wait. A non-null choice is launched at once.
     */
    private String findCheapestRide() {
        String result;

        // While any car, pickup or directions load is outstanding, no pick is made.
        if (mLoading.get()) {
            displayToast(getString(R.string.wait_for_update));
            result = "none";
        } else {
            Provider provider = null;
            Double bestPrice = Double.POSITIVE_INFINITY;
            double sideCarPrice = SideCar.getCurrentBestPrice();
            if (sideCarPrice < bestPrice) {
                bestPrice = sideCarPrice;
                provider = Provider.SIDE_CAR;
            }
            double lyftPrice = Lyft.getBestPrice();
            if (lyftPrice < bestPrice) {
                bestPrice = lyftPrice;
                provider = Provider.LYFT;
            }
            double uberXPrice = UberX.getBestPrice();
            if (uberXPrice < bestPrice) {
                bestPrice = uberXPrice;
                provider = Provider.UBER;
            }
            // Only the InstantCab price is compared, yet a win may launch either taxi provider,
            // because refreshPrices gives Flywheel and InstantCab the same estimate. The provider
            // with more cars loaded is launched, and an equal count goes to Flywheel.
            double instantCabPrice = InstantCab.getBestPrice();
            if (instantCabPrice < bestPrice) {
                bestPrice = instantCabPrice;
                if (InstantCab.getNumInstantCabs() > Flywheel.getNumFlywheels()) {
                    provider = Provider.INSTANTCAB;
                } else {
                    provider = Provider.FLYWHEEL;
                }
            }
            if (provider != null) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(provider));
                // The lower-cased provider.toString() is returned for the analytics event.
                result = provider.toString().toLowerCase();
            } else {
                displayToast(getString(R.string.wait_for_update));
                result = "none";
            }
        }

        return result;
    }

    /**
     * Picks the provider whose pickup time is the smallest key in mClosestRideMap. Keys are sorted
     * in ascending order, so the positive infinity stored when the UberX ETA fails sorts after any
     * finite time; with UBER at 4.0 and LYFT at 2.5, LYFT is launched. Times from the UberX ETA
     * and from directions share this map and are compared directly, so they must be in the same
     * unit. An empty map or an active load shows the wait toast and returns "none".
     */
    private String findClosestRide() {
        Set<Float> closestKeys = mClosestRideMap.keySet();
        List<Float> sortedClosestKeys = Lists.newArrayList(closestKeys);
        Collections.sort(sortedClosestKeys, new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
                return lhs.compareTo(rhs);
            }
        });
        final Provider closest;
        if (sortedClosestKeys.size() > 0) {
            closest = mClosestRideMap.get(sortedClosestKeys.get(0));
        } else {
            closest = null;
        }

        final String result;
        if (mLoading.get() || closest == null) {
            displayToast(getString(R.string.wait_for_update));
            result = "none";
        } else {
            if (closest != null) {
                startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(closest));
                result = closest.toString().toLowerCase();
            } else {
                displayToast(getString(R.string.wait_for_update));
                result = "none";
            }
        }

        return result;
    }

    private void setupGoogleMap() {
        // getMap returns null when the map is not ready; then all of this setup is skipped.
        mGoogleMap = mMapFragment.getMap();
        if (mGoogleMap != null) {
            // Top and bottom padding move the map's own controls and its camera center inward by
            // these dimensions.
            int topPadding = getResources().getDimensionPixelSize(R.dimen.map_top_padding);
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.map_bottom_padding);
            mGoogleMap.setPadding(0, topPadding, 0, bottomPadding);
            UiSettings uiSettings = mGoogleMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            // Turns on the user's location layer, which relies on location permission being
            // granted.
            mGoogleMap.setMyLocationEnabled(true);

            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Titles are matched against the exact strings that addMarkers is given for
                    // each provider, so renaming one side means renaming the other. The origin and
                    // destination markers carry resource titles and launch nothing.
                    String title = marker.getTitle();
                    if (title != null) {
                        if (title.equals("SideCar")) {
                            startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.SIDE_CAR));
                        } else if (title.equals("Lyft")) {
                            startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.LYFT));
                        } else if (title.equals("InstantCab")) {
                            startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.INSTANTCAB));
                        } else if (title.equals("Flywheel")) {
                            startProviderApp(StartActivityManager.getStartActivityBehaviorMap().get(Provider.FLYWHEEL));
                        }
                    }
                    // Returning false lets the map also run its default marker click behavior,
                    // which opens the info window and moves to the marker.
                    return false;
                }
            });
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap sets the destination and a long press sets the origin; both only pass
                    // the point and a source label to LassuLocationManager.
                    LassuLocationManager.setDestination(latLng, "map click");
                }
            });
            mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    LassuLocationManager.setOrigin(latLng, "map click");
                }
            });
        }
    }

    /**
     * Refreshes everything that depends on origin and destination: place names for the two text
     * views, provider car loads, then prices. Each step starts its own asynchronous work and
     * returns at once, so results arrive in any order.
     */
    private void refreshEverything() {
        // get lat/lng -> human readable address
        refreshReadableLocationAsynchronously(LassuLocationManager.getOrigin(), mOriginTextView);
        refreshReadableLocationAsynchronously(LassuLocationManager.getDestination(), mDestinationTextView);

        refreshCarInformation();
        refreshPrices();
    }

    /**
     * Starts three independent estimates, and only when both origin and destination are set: the
     * UberX price, the UberX pickup time, and a Lyft and taxi price built from one route's
     * distance and duration.
     */
    private void refreshPrices() {
        final LatLng origin = LassuLocationManager.getOrigin();
        final LatLng dest = LassuLocationManager.getDestination();

        if (origin != null && dest != null) {
            // get uber price
            UberApi uberApi = new UberApi(getString(R.string.uber_server_token));
            // Each response's list is flattened and filtered to the uberX entry, then first() is
            // taken. A response with no uberX entry makes first() signal an error, so it ends in
            // the error handler, the same as a network failure, and shows the default price.
            uberApi.getPriceEstimates(origin, dest)
                    .flatMap(new Func1<PriceEstimateResponse, Observable<PriceEstimate>>() {
                        @Override
                        public Observable<PriceEstimate> call(PriceEstimateResponse priceEstimateResponse) {
                            return Observable.from(priceEstimateResponse.prices);
                        }
                    })
                    .filter(new Func1<PriceEstimate, Boolean>() {
                        @Override
                        public Boolean call(PriceEstimate priceEstimate) {
                            return Objects.equal(priceEstimate.displayName, "uberX");
                        }
                    })
                    .first()
                    .subscribe(new Action1<PriceEstimate>() {
                        @Override
                        public void call(PriceEstimate priceEstimate) {
                            mUberXPrice.setText(priceEstimate.estimate);
                            // The low end of the range is what findCheapestRide compares; on error
                            // positive infinity takes UberX out of that comparison.
                            UberX.setBestPrice(priceEstimate.lowEstimate);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mUberXPrice.setText(R.string.default_price);
                            UberX.setBestPrice(Float.POSITIVE_INFINITY);
                        }
                    });

            // get uber ETA
            uberApi = new UberApi(getString(R.string.uber_server_token));
            uberApi.getTimeEstimates(origin)
                    .flatMap(new Func1<TimeEstimateResponse, Observable<TimeEstimate>>() {
                        @Override
                        public Observable<TimeEstimate> call(TimeEstimateResponse timeEstimateResponse) {
                            return Observable.from(timeEstimateResponse.times);
                        }
                    })
                    .filter(new Func1<TimeEstimate, Boolean>() {
                        @Override
                        public Boolean call(TimeEstimate timeEstimate) {
                            return Objects.equal(timeEstimate.displayName, "uberX");
                        }
                    })
                    .first()
                    .subscribe(new Action1<TimeEstimate>() {
                        @Override
                        public void call(TimeEstimate timeEstimate) {
                            // The estimate can arrive after the fragment is detached.
                            if (isAdded()) {
                                mUberXClosest.setText(getString(R.string.closest_prefix) + " " + timeEstimate.toMinsString());
                                // The estimate divided by 60 becomes the key, so 300 gives 5.0;
                                // forcePut replaces UberX's older entry.
                                mClosestRideMap.forcePut(timeEstimate.estimate / 60f, Provider.UBER);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            mUberXClosest.setText(R.string.default_closest);
                            // A failed ETA still leaves an UBER entry, keyed by infinity, so it
                            // sorts last in findClosestRide.
                            mClosestRideMap.forcePut(Float.POSITIVE_INFINITY, Provider.UBER);
                        }
                    });

            // get lyft & taxi price
            new AsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address> doInBackground(Void... params) {
                    List<Address> addresses = null;
                    try {
                        // The city comes from reverse-geocoding the origin on a background thread;
                        // an IOException leaves the list null, and then no Lyft or taxi price is
                        // computed.
                        addresses = mGeocoder.getFromLocation(origin.latitude, origin.longitude, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return addresses;
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    if (addresses != null && addresses.size() != 0) {
                        // Without a locality nothing is requested, so the Lyft, Flywheel and
                        // InstantCab rows keep whatever they showed before.
                        String rawCity = addresses.get(0).getLocality();
                        if (rawCity != null) {
                            // Lower-cased to match the keys of TaxiPriceManager.sCityMap; a city
                            // not found in the map uses the DEFAULT rates.
                            final String city = rawCity.toLowerCase();
                            GoogleDirectionsApi googleDirectionsApi = new GoogleDirectionsApi();
                            googleDirectionsApi.setDirectionLoadingListener(new GoogleDirectionsApi.DirectionLoadingListener() {
                                @Override
                                public void onStartLoadingDirections() {
                                    // no op
                                }

                                @Override
                                public void onSuccessLoadingDirections(JSONObject response) {
                                    // One directions result feeds both estimates: the same
                                    // distance and duration go into the Lyft formula and into the
                                    // city taxi formula, and the taxi result is shown for Flywheel
                                    // and InstantCab alike.
                                    final float distance = GoogleDirectionsApi.getDistanceFloat(response);
                                    final float duration = GoogleDirectionsApi.getDurationFloat(response);
                                    if (isAdded()) {
                                        final float lyftPrice = Lyft.calculateEstimatedPrice(distance, duration);
                                        updateLyftPrice(lyftPrice);

                                        TaxiPriceManager.City taxiCity = TaxiPriceManager.City.DEFAULT;
                                        if (TaxiPriceManager.sCityMap.containsKey(city)) {
                                            taxiCity = TaxiPriceManager.sCityMap.get(city);
                                        }
                                        final float estimatedTaxiPrice = taxiCity.calculateEstimatedPrice(duration, distance);
                                        updateFlywheelPrice(estimatedTaxiPrice);
                                        updateInstantCabPrice(estimatedTaxiPrice);
                                    }
                                }

                                // A failed directions request changes no price.
                                @Override
                                public void onFailureLoadingDirections() {
                                    // no op
                                }
                            });
                            googleDirectionsApi.getDirections(origin, dest);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Shows a price only when it is finite and at least one Lyft car is loaded; a price of 7.5
     * shows as $7.50. Otherwise the default text is shown and the best price is set to infinity,
     * so findCheapestRide passes over Lyft.
     */
    private void updateLyftPrice(float lyftPrice) {
        if (lyftPrice != Float.POSITIVE_INFINITY && Lyft.sLyfts != null && Lyft.sLyfts.size() > 0) {
            mLyftPrice.setText(String.format("$%.2f", lyftPrice));
            Lyft.setBestPrice(lyftPrice);
        } else {
            mLyftPrice.setText(R.string.default_price);
            Lyft.setBestPrice(Float.POSITIVE_INFINITY);
        }
    }

    /**
     * Same rule as updateLyftPrice, checked against the loaded Flywheel cars.
     */
    private void updateFlywheelPrice(float flywheelPrice) {
        if (flywheelPrice != Double.POSITIVE_INFINITY && Flywheel.sFlywheels != null && Flywheel.sFlywheels.size() > 0) {
            mFlywheelPrice.setText(String.format("$%.2f", flywheelPrice));
            Flywheel.setBestPrice(flywheelPrice);
        } else {
            mFlywheelPrice.setText(R.string.default_price);
            Flywheel.setBestPrice(Float.POSITIVE_INFINITY);
        }
    }

    /**
     * Same rule, checked against the loaded InstantCab cars; the price passed in is the same taxi
     * estimate that Flywheel receives.
     */
    private void updateInstantCabPrice(float instantCabPrice) {
        if (instantCabPrice != Double.POSITIVE_INFINITY && InstantCab.sInstantCabs != null && InstantCab.sInstantCabs.size() > 0) {
            mInstantCabPrice.setText(String.format("$%.2f", instantCabPrice));
            InstantCab.setBestPrice(instantCabPrice);
        } else {
            mInstantCabPrice.setText(R.string.default_price);
            InstantCab.setBestPrice(Float.POSITIVE_INFINITY);
        }
    }

    /**
     * Turns a point into display text for textView off the main thread; a null point, a geocoder
     * IOException or an empty result leaves the view unchanged.
     */
    private void refreshReadableLocationAsynchronously(final LatLng latLng, final TextView textView) {
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                Address address = null;

                if (latLng != null) {
                    try {
                        List<Address> addresses = mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            address = addresses.get(0);
                        }
                    } catch (IOException e) {
                        // no op
                    }
                }

                return address;
            }

            @Override
            protected void onPostExecute(Address address) {
                if (address != null && isAdded()) {
                    // Only the first two address lines are shown, or the first alone when it is the
                    // only one. The view is updated only while the fragment is still added.
                    textView.setText(address.getAddressLine(0) + (address.getMaxAddressLineIndex() > 0 ? ", " + address.getAddressLine(1) : ""));
                }
            }
        }.execute();
    }

    /**
     * Resolves a typed place name to a point and sets it as the origin or the destination,
     * according to requestCode. The search is bounded to 0.2 degrees on each side of the current
     * location: at 37.77, -122.42 the box runs from 37.57, -122.62 to 37.97, -122.22. With no
     * current location nothing is looked up.
     */
    private void getLocationFromNameAsynchronously(final String locationName, final int requestCode) {
        final Location currLocation = LassuLocationManager.getCurrentLocation();
        if (currLocation != null) {
            // calculate lower left of where to find address name
            final double lowerLeftLatitude = currLocation.getLatitude() - 0.2D;
            final double lowerLeftLongitude = currLocation.getLongitude() - 0.2D;

            // calculated upper right of where to find address name
            final double upperRightLatitude = currLocation.getLatitude() + 0.2D;
            final double upperRightLongitude = currLocation.getLongitude() + 0.2D;

            new AsyncTask<String, Void, LatLng>() {
                @Override
                protected LatLng doInBackground(String... params) {
                    LatLng latLng = null;

                    if (params != null && params.length != 0) {
                        String locationName = params[0];
                        try {
                            // The platform geocoder is tried first and asked for one result inside
                            // the box; an IOException is treated the same as no result.
                            List<Address> addresses = mGeocoder.getFromLocationName(locationName, 1,
                                    lowerLeftLatitude,
                                    lowerLeftLongitude,
                                    upperRightLatitude,
                                    upperRightLongitude);
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                            }
                        } catch (IOException e) {
                            // no op
                        }
                    }

                    return latLng;
                }

                @Override
                protected void onPostExecute(LatLng latLng) {
                    if (latLng != null) {
                        // Request code 1001 sets the origin and 1002 the destination; any other
                        // code is ignored.
                        switch (requestCode) {
                            case 1001:
                                LassuLocationManager.setOrigin(latLng, "selected address");
                                return;
                            case 1002:
                                LassuLocationManager.setDestination(latLng, "selected address");
                            default:
                                return;
                        }
                    } else {
                        // When the platform geocoder finds nothing, the same name and box go to
                        // GeocodingHelper's network geocoder, and its callback applies the same
                        // request-code rule. The listener is installed through a static setter
                        // before that request starts.
                        GeocodingHelper.setGeocodeCallbackListener(new GeocodingHelper.GeocodeCallbackListener() {
                            @Override
                            public void geocodeSucceeded(LatLng latLng) {
                                switch (requestCode) {
                                    case 1001:
                                        LassuLocationManager.setOrigin(latLng, "selected address (using geocoder)");
                                        return;
                                    case 1002:
                                        LassuLocationManager.setDestination(latLng, "selected address (using geocoder)");
                                    default:
                                        return;
                                }
                            }

                            @Override
                            public void geocodeFailed() {
                                // The failure can arrive after the fragment is detached.
                                if (isAdded()) {
                                    displayToast(getString(R.string.geocode_failed));
                                }
                            }
                        });
                        GeocodingHelper.geocodeOverNetworkAsynchronously(locationName,
                                lowerLeftLatitude,
                                lowerLeftLongitude,
                                upperRightLatitude,
                                upperRightLongitude);
                    }
                }
            }.execute(locationName);
        }
    }

    /**
     * Starts the car loads for each provider at the current origin. SideCar also needs the
     * destination, so without one only Lyft, InstantCab and Flywheel are loaded; with no origin
     * nothing is loaded. Results come back through the loading callbacks below.
     */
    private void refreshCarInformation() {
        LatLng origin = LassuLocationManager.getOrigin();
        LatLng dest = LassuLocationManager.getDestination();
        if (origin != null) {
            if (dest != null) {
                SideCar.getSideCarsAndPrices(origin, dest);
            }
            Lyft.getLyfts(origin);
            InstantCab.getInstantCabs(origin);
            Flywheel.getFlywheels(origin);
        }
    }

    /**
     * Counts outstanding loads: a start adds one and a finish subtracts one. Above zero the
     * refresh item shows the action_refresh layout, set only when no action view is present yet;
     * at zero or below it returns to the plain icon. For example, two starts and one finish leave
     * a count of 1, and the spinner stays.
     */
    private void loading(boolean start) {
        final int loadingCount = mLoadingCount.addAndGet(start ? 1 : -1);
        if (loadingCount > 0) {
            mLoading.set(true);
            if (mRefreshMenuItem != null && mRefreshMenuItem.getActionView() == null) {
                mRefreshMenuItem.setActionView(R.layout.action_refresh);
            }
        } else {
            mLoading.set(false);
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Gets a provider's pickup time by asking for directions from its first listed car to the
     * origin. That request counts as a load, so the cheapest and closest buttons wait for it. On
     * success the row shows the duration text, and the duration becomes the provider's key in
     * mClosestRideMap; with no cars, only the old entry is removed.
     */
    private void determineTimeToPickup(final Provider provider, final TextView uiView, List<Locatable> locatables) {
        // A pickup time from an earlier load is dropped, so a provider without cars here is not
        // chosen as the closest.
        mClosestRideMap.inverse().remove(provider);
        if (locatables != null && locatables.size() > 0) {
            Locatable locatable = locatables.get(0);
            if (locatable != null) {
                GoogleDirectionsApi googleDirectionsApi = new GoogleDirectionsApi();
                googleDirectionsApi.setDirectionLoadingListener(new GoogleDirectionsApi.DirectionLoadingListener() {
                    @Override
                    public void onStartLoadingDirections() {
                        if (isAdded()) {
                            loading(true);
                        }
                    }

                    @Override
                    public void onSuccessLoadingDirections(JSONObject response) {
                        if (isAdded()) {
                            loading(false);
                            String title = getString(R.string.closest_prefix) + " " + GoogleDirectionsApi.getDurationText(response);
                            uiView.setText(title);
                            mClosestRideMap.forcePut(GoogleDirectionsApi.getDurationFloat(response), provider);
                        }
                    }

                    @Override
                    public void onFailureLoadingDirections() {
                        if (isAdded()) {
                            loading(false);
                        }
                    }
                });
                // Directions run from the car to the origin, so the duration is how long that car
                // needs to reach the pickup point.
                googleDirectionsApi.getDirections(locatable.getLatLng(), LassuLocationManager.getOrigin());
            }
        }
    }

    /**
     * Removes each marker from the map, then empties the list so it can be refilled in place; the
     * list objects stay, because the marker fields refer to them.
     */
    private void clearMarkers(List<Marker> markers) {
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }

    /**
     * Builds at most three markers from the front of locatables, each titled markerTitle so the
     * marker click listener can tell which provider was tapped; with five cars only the first
     * three are drawn.
     */
    private List<Marker> addMarkers(int markerResource, String markerTitle, List<Locatable> locatables) {
        List<Marker> markers = new ArrayList<>();
        // Without a map (getMap returned null) no markers are drawn.
        if (mGoogleMap == null) {
            return markers;
        }
        for (Locatable locatable : locatables) {
            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(locatable.getLatLng())
                    .icon(BitmapDescriptorFactory.fromResource(markerResource)));
            marker.setTitle(markerTitle);
            markers.add(marker);
            if (markers.size() >= 3) {
                break;
            }
        }
        return markers;
    }

    /**
     * Every loader callback below is posted to mHandler and checks isAdded before touching views,
     * because a load can finish after the fragment is detached. Each start adds to the loading
     * count and each success or failure subtracts from it, which keeps the spinner and the button
     * gating in step.
     */
    @Override
    public void onStartLoadingSideCars() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(true);
                }
            }
        });
    }

    @Override
    public void onSuccessLoadingSideCars() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    final float sideCarPrice = SideCar.getCurrentBestPrice();
                    if (sideCarPrice != Float.POSITIVE_INFINITY && SideCar.sSideCars != null && SideCar.sSideCars.size() > 0) {
                        mSideCarPrice.setText(String.format("$%.2f", sideCarPrice));
                    } else {
                        mSideCarPrice.setText(R.string.default_price);
                    }
                    // Old markers go before new ones are added, then the pickup time is requested;
                    // loading(false) here closes this car load, and the pickup-time request counts
                    // as a separate load.
                    clearMarkers(mSideCarMarkers);
                    mSideCarMarkers.addAll(
                            addMarkers(R.drawable.ic_car_light_purple, "SideCar", SideCar.sSideCars));
                    determineTimeToPickup(Provider.SIDE_CAR, mSideCarClosest, SideCar.sSideCars);

                    loading(false);
                }
            }
        });
    }

    @Override
    public void onFailureLoadingSideCars() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(false);
                }
            }
        });
    }

    @Override
    public void onStartLoadingLyfts() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(true);
                }
            }
        });
    }

    @Override
    public void onSuccessLoadingLyfts() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // Lyft sets no price here; its price comes from refreshPrices.
                    clearMarkers(mLyftMarkers);
                    mLyftMarkers.addAll(
                            addMarkers(R.drawable.ic_car_light_red, "Lyft", Lyft.sLyfts));
                    determineTimeToPickup(Provider.LYFT, mLyftClosest, Lyft.sLyfts);

                    loading(false);
                }
            }
        });
    }

    @Override
    public void onFailureLoadingLyfts() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(false);
                }
            }
        });
    }

    @Override
    public void onStartLoadingInstantCabs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(true);
                }
            }
        });
    }

    @Override
    public void onSuccessLoadingInstantCabs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // Same steps as for Lyft, with green markers for InstantCab.
                    clearMarkers(mInstantCabMarkers);
                    mInstantCabMarkers.addAll(
                            addMarkers(R.drawable.ic_car_light_green, "InstantCab", InstantCab.sInstantCabs));
                    determineTimeToPickup(Provider.INSTANTCAB, mInstantCabClosest, InstantCab.sInstantCabs);

                    loading(false);
                }
            }
        });
    }

    @Override
    public void onFailureLoadingInstantCabs() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(false);
                }
            }
        });
    }

    @Override
    public void onStartLoadingFlywheels() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(true);
                }
            }
        });
    }

    @Override
    public void onSuccessLoadingFlywheels() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // Same steps again, with yellow markers for Flywheel.
                    clearMarkers(mFlywheelMarkers);
                    mFlywheelMarkers.addAll(
                            addMarkers(R.drawable.ic_car_light_yellow, "Flywheel", Flywheel.sFlywheels));
                    determineTimeToPickup(Provider.FLYWHEEL, mFlywheelClosest, Flywheel.sFlywheels);

                    loading(false);
                }
            }
        });
    }

    @Override
    public void onFailureLoadingFlywheels() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    loading(false);
                }
            }
        });
    }

    @Override
    public void onDestinationChanged(LatLng newDestination) {
        // The marker is created once and only moved afterwards, so repeated changes do not stack
        // markers.
        // Without a map (getMap returned null) only the rides are refreshed.
        if (mGoogleMap != null) {
            if (mDestinationMarker == null) {
                mDestinationMarker = mGoogleMap.addMarker(
                        new MarkerOptions()
                                .position(newDestination)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destination)));
                mDestinationMarker.setTitle(getString(R.string.destination));
            }
            mDestinationMarker.setPosition(newDestination);
            // The camera follows whichever end changed last.
            animateMapToPosition(newDestination);
        }
        refreshEverything();
    }

    @Override
    public void onOriginChanged(LatLng newOrigin) {
        // Without a map (getMap returned null) only the rides are refreshed.
        if (mGoogleMap != null) {
            if (mOriginMarker == null) {
                mOriginMarker = mGoogleMap.addMarker(
                        new MarkerOptions()
                                .position(newOrigin)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin)));
                mOriginMarker.setTitle(getString(R.string.origin));
            }
            mOriginMarker.setPosition(newOrigin);
            // The camera moves to the new origin, just as it does for a new destination.
            animateMapToPosition(newOrigin);
        }
        refreshEverything();
    }

    /**
     * Does nothing while the fragment is not added. The toast is made once with a placeholder
     * string, and its text is replaced on every call.
     */
    private void displayToast(String toast) {
        if (isAdded()) {
            if (mToast == null) {
                mToast = Toast.makeText(getActivity(), R.string.toast, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            mToast.setText(toast);
            mToast.show();
        }
    }

    /**
     * Toggles the help overlay with a 300 ms grow or shrink from a point offset from its resting
     * place by half the screen height up and half the screen width, less 72 dp, to the right. On a
     * 1080 by 1920 screen at density 3 that is 960 px up and 540 - 216 = 324 px right.
     */
    private void revealHelpOverlay() {
        Interpolator interpolator = new DecelerateInterpolator(1.5f);
        int translationDistanceY = (int) (LassuApplication.getDisplayMetrics().heightPixels / 2f);
        int translationDistanceX = (int) (LassuApplication.getDisplayMetrics().widthPixels / 2f);
        translationDistanceX -= ((int) (72 * LassuApplication.getDisplayMetrics().density));
        if (mHelpRevealed) {
            mHelpRevealed = false;
            // Hiding shrinks the overlay back to that point and sets GONE only when the animation
            // ends.
            mHelpOverlay.animate()
                    .setDuration(300L)
                    .translationY(-translationDistanceY)
                    .translationX(translationDistanceX)
                    .scaleX(0)
                    .scaleY(0)
                    .setInterpolator(interpolator)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mHelpOverlay.setVisibility(View.GONE);
                        }
                    });
        } else {
            mHelpRevealed = true;
            // Showing starts from the collapsed state at that point before becoming visible, and
            // it clears the listener so the GONE from a previous hide does not run when this
            // animation ends.
            mHelpOverlay.setTranslationY(-translationDistanceY);
            mHelpOverlay.setTranslationX(translationDistanceX);
            mHelpOverlay.setScaleY(0F);
            mHelpOverlay.setScaleX(0F);
            mHelpOverlay.setVisibility(View.VISIBLE);
            mHelpOverlay.animate()
                    .setDuration(300L)
                    .translationY(0)
                    .translationX(0)
                    .scaleY(1)
                    .scaleX(1)
                    .setInterpolator(interpolator)
                    .setListener(null);
        }
    }

    private void animateMapToPosition(LatLng position) {
        // Zoom 13, with tilt and bearing of 1 degree each, centered on position; callers reach
        // this only when a map is present.
        CameraPosition cameraPosition = new CameraPosition(position, 13, 1.0f, 1.0f);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mGoogleMap.animateCamera(cameraUpdate);
    }

    /**
     * Launches a provider's app through its behavior; when no activity can handle it, a toast
     * points the user to Google Play instead.
     */
    private void startProviderApp(final StartActivityBehavior startActivityBehavior) {
        try {
            startActivityBehavior.doStartActivity(mActivity);
        } catch (ActivityNotFoundException e) {
            displayToast(getString(R.string.google_play_install));
        }
    }

}
