/*
 * Holds per-city taxi fare constants and a lowercase city-name lookup for them.
 */
package com.tellaza.lassu.manager;

import java.util.HashMap;
import java.util.Map;

public class TaxiPriceManager {

    public static enum City {
        SAN_FRANCISCO(3.34f, 2.36f, 0.58f),
        SOUTH_SAN_FRANCISCO(3.34f, 2.36f, 0.58f),
        DEFAULT(2.5f, 2.5f, 0),
        ;

        public float mPickupFee;
        public float mPerMile;
        public float mPerMinute;

        City(float pickupFee, float perMile, float perMinute) {
            mPickupFee = pickupFee;
            mPerMile = perMile;
            mPerMinute = perMinute;
        }

        public float calculateEstimatedPrice(float tripDuration, float tripDistance) {
            // Pickup plus per-minute time plus per-mile distance; duration comes first. San
            // Francisco, 10 minutes and 3 miles: 3.34 + 5.8 + 7.08 = 16.22.
            return mPickupFee + mPerMinute * tripDuration + mPerMile * tripDistance;
        }
    }

    public static Map<String, City> sCityMap = new HashMap<String, City>();

    static {
        // Keys are lowercase and DEFAULT has no key, so an unmatched name gets null.
        sCityMap.put("san francisco", City.SAN_FRANCISCO);
        sCityMap.put("south san francisco", City.SOUTH_SAN_FRANCISCO);
    }
}
