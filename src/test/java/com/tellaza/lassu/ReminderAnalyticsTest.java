/*
 * Checks the weekly reminder alarm, the notification it posts and the hit tracked when that
 * notification is opened, and that the app's events reach both Mixpanel and the Tracker log.
 * Mixpanel events are read back through AppTest.mixpanelEvent, and tracker hits are found by
 * matching a substring in the log lines tagged Tracker.
 */
package com.tellaza.lassu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.tellaza.lassu.activity.MainActivity;
import com.tellaza.lassu.analytics.Analytics;
import com.tellaza.lassu.events.AnalyticsEvent;
import com.tellaza.lassu.service.NotificationService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import host.Device;

/** Weekly reminder, analytics. */
public class ReminderAnalyticsTest extends AppTest {

    /** Whether the tracker logged a hit holding these fields. */
    private static boolean tracked(String fields) {
        // Compares each message as a plain substring, so the fields must appear in exactly the
        // order and format that the tracker logs them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains(fields)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void weeklyReminderIsScheduledOnceAndItsNotificationOpensTheMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two launches must leave only one alarm, which wakes the device and repeats every seven
        // days.
        Device.launch();
        Device.launch();
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());

        // The alarm's pending intent starts NotificationService, and running that service by hand
        // posts notification 3333.
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationService.class, fired).create().handleIntent();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3333);
        assertEquals("Need a ride?", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Compare the rides near you with Lassu", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent carries the same number under the extra that MainActivity checks. The
        // notification hit is tracked only when that activity is created, not when the
        // notification is posted.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(3333, tap.getIntExtra("org.sample.rides.notification_type", 0));
        assertFalse(tracked("category=Notification"));
        assertEquals(MainActivity.class, Robolectric.buildActivity(MainActivity.class, tap).setup().get().getClass());
        assertTrue(tracked("UA-00000000-0 {category=Notification, label=basic_notification, "));
    }

    @Test
    public void eventsReachMixpanelAndHitsReachTheTracker() throws Exception {
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");
        activity.findViewById(R.id.lyft_title).performClick();

        // Each call throws unless the event was queued, so these two lines assert that App Open
        // and the Lyft click were recorded.
        mixpanelEvent("App Open");
        mixpanelEvent("Click Lyft");
        JSONObject origin = mixpanelEvent("Origin Change");
        assertEquals("Last known location", origin.getString("source"));
        // The origin is LatLng's string form of the launch point, with the trailing zero of
        // -122.4170 dropped because the value is printed as a double.
        assertEquals("lat/lng: (37.7765,-122.417)", origin.getString("origin"));
        assertEquals("AbsLocationEnabledFragment.newLocationAvailable()",
                mixpanelEvent("Destination Change").getString("source"));
        assertTrue(tracked("UA-00000000-0 {screen=MainFragment, type=screenview}"));
        assertTrue(tracked("{action=button_press, category=MainFragment, label=lyft, screen=MainFragment, type=event}"));

        // An AnalyticsEvent posted on the event bus is sent to Mixpanel along with its properties.
        LassuApplication.getEventBus().post(new AnalyticsEvent("Posted", new java.util.HashMap<String, Object>() {{
            put("provider", "uber");
        }}));
        assertEquals("uber", mixpanelEvent("Posted").getString("provider"));
        // The screen set by the last screen view is still attached to later events, and the long
        // value appears as value=5.
        LassuApplication.trackEvent(Analytics.Category.LOCATION_LIST_FRAGMENT, null, null, 5L);
        assertTrue(tracked("{category=LocationListFragment, screen=MainFragment, type=event, value=5}"));
    }
}
