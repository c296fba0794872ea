/*
 * Carries an analytics event name and optional properties across the Otto bus to LassuApplication,
 * which sends them to Mixpanel. A null property map becomes an empty JSONObject, so the Mixpanel
 * call never receives null properties.
 */
package com.tellaza.lassu.events;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsEvent {
    private final String mEventName;
    private final Map<String, Object> mEventProperties;

    public AnalyticsEvent(String eventName) {
        this(eventName,  null);
    }

    public AnalyticsEvent(String eventName, Map<String, Object> eventProperties) {
        mEventName = eventName;
        mEventProperties= eventProperties;
    }

    public String getEventName() {
        return mEventName;
    }

    public JSONObject getPropertiesAsJson() {
        // A new JSONObject is built from the map on every call.
        return mEventProperties == null? new JSONObject() : new JSONObject(mEventProperties);
    }
}
