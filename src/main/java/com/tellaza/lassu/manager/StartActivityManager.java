package com.tellaza.lassu.manager;

import com.tellaza.lassu.behavior.StartActivityBehavior;
import com.tellaza.lassu.enums.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * The StartActivityManager maps each Provider to the behavior used to start its app.
 */
public class StartActivityManager {

    /**
     * Maps each Provider to a StartActivityBehavior built from the package name of its
     * application.
     */
    private static final Map<Provider, StartActivityBehavior>
            START_ACTIVITY_BEHAVIOR_MAP = new HashMap<Provider, StartActivityBehavior>();

    static {
        // Each Provider is paired with the Android package name of its app. A Provider without an
        // entry gets null from this map.
        START_ACTIVITY_BEHAVIOR_MAP.put(Provider.SIDE_CAR,
                new StartActivityBehavior("com.sidecarPassenger"));
        START_ACTIVITY_BEHAVIOR_MAP.put(Provider.LYFT,
                new StartActivityBehavior("me.lyft.android"));
        START_ACTIVITY_BEHAVIOR_MAP.put(Provider.UBER,
                new StartActivityBehavior("com.ubercab"));
        START_ACTIVITY_BEHAVIOR_MAP.put(Provider.INSTANTCAB,
                new StartActivityBehavior("com.ridecell.com.unicorn"));
        START_ACTIVITY_BEHAVIOR_MAP.put(Provider.FLYWHEEL,
                new StartActivityBehavior("com.upstartmobile.Cabulous"));
    }

    /**
     * Returns the static map itself, not a copy, so every caller shares the same instance.
     */
    public static Map<Provider, StartActivityBehavior> getStartActivityBehaviorMap() {
        return START_ACTIVITY_BEHAVIOR_MAP;
    }
}
