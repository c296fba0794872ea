/*
 * Sets up process-wide services when the app starts and exposes them through static getters: a
 * Volley request queue, a Google Analytics tracker, a Mixpanel client and an Otto event bus, plus
 * Crashlytics crash reporting. All the statics are filled in onCreate, so the getters return null,
 * and the track methods fail with a NullPointerException, if they are used before the Application
 * has been created. The application object registers itself on the bus, so any AnalyticsEvent
 * posted there reaches onAnalyticsEvent and is sent to Mixpanel.
 */
package com.tellaza.lassu;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tellaza.lassu.analytics.Analytics;
import com.tellaza.lassu.events.AnalyticsEvent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LassuApplication extends Application {

    private static Application sApplication;
    private static RequestQueue sRequestQueue;
    private static Tracker sTracker;
    private static MixpanelAPI sMixpanelAPI;
    private static Bus sEventBus;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        sRequestQueue = Volley.newRequestQueue(this);
        // sApplication has to be assigned before initMixpanelApi and initTracker run, because both
        // read it for the context and their resource strings.
        sApplication = this;
        initMixpanelApi();
        initTracker();
        initEventBus();

        // Registration needs initEventBus to have run first, since sEventBus is null until then.
        sEventBus.register(this);

        // Track app open
        onAnalyticsEvent(new AnalyticsEvent("App Open", null));
        // Registered as a Mixpanel super property with the "once" variant, so a value already
        // stored on the device is left in place rather than overwritten on each launch.
        Map<String, Boolean> known = new HashMap<String, Boolean>(){{
            put("known", true);
        }};

        sMixpanelAPI.registerSuperPropertiesOnce(new JSONObject(known));
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }

    public static Bus getEventBus() {
        return sEventBus;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return sApplication.getResources().getDisplayMetrics();
    }

    /**
     * The null checks under the class lock create the tracker only once per process and keep any
     * instance that already exists; the tracking id comes from a string resource.
     */
    private void initTracker() {
        if (sTracker == null) {
            synchronized (LassuApplication.class){
                if(sTracker == null){
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(sApplication);
                    sTracker = analytics.newTracker(sApplication.getString(R.string.ga_tracking_id));
                }
            }
        }
    }

    /**
     * Same once-only creation as initTracker, with the project token read from a string resource.
     */
    private void initMixpanelApi() {
        if (sMixpanelAPI == null) {
            synchronized (LassuApplication.class){
                if(sMixpanelAPI == null){
                    sMixpanelAPI = MixpanelAPI.getInstance(sApplication, sApplication.getString(R.string.mixpanel_token));
                }
            }
        }
    }

    private void initEventBus() {
        if (sEventBus == null) {
            synchronized (LassuApplication.class){
                if(sEventBus == null){
                    sEventBus = new Bus();
                }
            }
        }
    }

    public static MixpanelAPI getMixpanelAPI() {
        return sMixpanelAPI;
    }

    /**
     * The screen name stays set on the shared tracker, so later hits sent through it, including
     * those from trackEvent, carry it as well.
     */
    public static void trackPageView(String page){
        sTracker.setScreenName(page);
        sTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Each null argument just leaves that field off the hit; for example (MAIN_FRAGMENT,
     * BUTTON_PRESS, UBER, null) sends category "MainFragment", action "button_press", label "uber"
     * and no value.
     */
    public static void trackEvent(Analytics.Category category, Analytics.Action action, Analytics.Label label, Long value){
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        if(category != null)
            builder.setCategory(category.getCategory());

        if(action != null)
            builder.setAction(action.getAction());

        if(label != null)
            builder.setLabel(label.getLabel());

        if(value != null)
            builder.setValue(value);

        sTracker.send(builder.build());
    }

    public static void trackWithFacebook(Context context) {

    }

    /**
     * Analytics Event handler
     */
    @Subscribe
    public void onAnalyticsEvent(AnalyticsEvent event){
        // Runs for each AnalyticsEvent posted on sEventBus and once directly from onCreate; events
        // without properties are sent with an empty JSON object.
        sMixpanelAPI.track(event.getEventName(), event.getPropertiesAsJson());
    }
}
