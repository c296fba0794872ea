/*
 * Base class for the Robolectric tests. It holds the shared coordinates and three lookups that
 * read the running app: text for views, markers for map markers, and mixpanelEvent for queued
 * analytics. After each test it puts back the static state that the app's classes keep between
 * activities. Subclasses launch the app through Device and then inspect it with these helpers.
 * mixpanelEvent polls because the events are written by Mixpanel's own worker. resetStaticState
 * must run after every test, because static fields outlive a single test and one test's prices,
 * cars or locations would otherwise leak into the next.
 */
package com.tellaza.lassu;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.tellaza.lassu.location.GeocodingHelper;
import com.tellaza.lassu.manager.LassuLocationManager;
import com.tellaza.lassu.object.Flywheel;
import com.tellaza.lassu.object.InstantCab;
import com.tellaza.lassu.object.Lyft;
import com.tellaza.lassu.object.SideCar;
import com.tellaza.lassu.object.UberX;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Device;
import host.DeviceGeocoder;

/**
 * Starts the app as a user would on a device in San Francisco, and puts the app's static state
 * back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Near SideCar, Lyft, Uber, InstantCab and Flywheel cars of stubs/rides.tsv. */
    static final double LAT = 37.7765, LNG = -122.4170;

    /**
     * Casts the found view to TextView, so the id must name a TextView in the current layout; an
     * id with no view throws a NullPointerException here.
     */
    static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keeps every marker on the activity's map whose title equals title exactly, in the map's
     * order. When nothing matches, the result is an empty list rather than null, so a caller's
     * get(0) then throws IndexOutOfBoundsException.
     */
    static List<Marker> markers(FragmentActivity activity, String title) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : Device.map(activity).getMarkers()) {
            if (title.equals(marker.getTitle())) {
                found.add(marker);
            }
        }
        return found;
    }

    /** The properties of the last event named name that Mixpanel queued, waiting up to 10 s. */
    static JSONObject mixpanelEvent(String name) throws Exception {
        // Mixpanel queues its events in the database named mixpanel under the app's database
        // directory, and that database is read here.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
        // Checks every 50 ms for up to 10 s, and runs the pending main-looper tasks on each round
        // so that work the app has posted can reach the tracker.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
                // Reads every row in _id order and keeps the last match, so a test that fires the
                // same event twice sees the later properties.
                JSONObject last = null;
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    if (name.equals(event.getString("event"))) {
                        last = event.getJSONObject("properties");
                    }
                }
                if (last != null) {
                    return last;
                }
            } catch (RuntimeException notYetCreated) {
                // Mixpanel's worker makes the database with its first event.
            }
        }
        throw new AssertionError("Mixpanel queued no " + name);
    }

    @After
    public void resetStaticState() throws Exception {
        DeviceGeocoder.reset();
        // The queue is stopped so its dispatch threads halt before the static field that holds it
        // is nulled below.
        if (LassuApplication.getRequestQueue() != null) {
            LassuApplication.getRequestQueue().stop();
        }
        for (Class<?> owner : new Class<?>[]{LassuApplication.class, LassuLocationManager.class,
                GeocodingHelper.class, SideCar.class, Lyft.class, InstantCab.class, Flywheel.class, UberX.class}) {
            for (Field field : owner.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static fields that are not final are reset. Lock fields are left alone,
                // because a nulled lock would make the next locking call throw a
                // NullPointerException.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || field.getType() == ReentrantReadWriteLock.class) {
                    continue;
                }
                field.setAccessible(true);
                // Float fields go to positive infinity, which any real price undercuts in a
                // less-than comparison. Collections are cleared in place rather than replaced.
                // Every other field is set to null.
                if (field.getType() == float.class) {
                    field.setFloat(null, Float.POSITIVE_INFINITY);
                } else if (Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        }
    }
}
