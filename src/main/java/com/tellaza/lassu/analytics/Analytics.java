/*
 * Defines the fixed vocabulary for Google Analytics event hits: each enum constant carries the
 * string sent as category, action or label, returned by its getter. LassuApplication.trackEvent
 * takes one constant of each kind and copies these strings onto the hit.
 */
package com.tellaza.lassu.analytics;

public class Analytics {
    public enum Category {
        MAIN_FRAGMENT("MainFragment"), LOCATION_LIST_FRAGMENT("LocationListFragment"), NOTIFICATION("Notification");

        private String mCategory;
        Category(String category) {
            mCategory = category;
        }

        public String getCategory() {
            return mCategory;
        }
    }

    public enum Action {
        BUTTON_PRESS("button_press");

        private String mAction;
        Action(String action) {
            mAction = action;
        }

        public String getAction() {
            return mAction;
        }
    }

    /**
     * Five of these labels correspond to the Provider constants, but the two enums are separate
     * types with no mapping between them.
     */
    public enum Label {
        SIDECAR("sidecar"),
        LYFT("lyft"),
        UBER("uber"),
        FLYWHEEL("flywheel"),
        INSTANTCAB("instantcab"),
        HELP("help"),
        CHEAPEST("cheapest"),
        CLOSEST("closest"),
        BASIC_NOTIFICATION("basic_notification");

        private String mLabel;
        Label(String label) {
            mLabel = label;
        }

        public String getLabel() {
            return mLabel;
        }

    }
}
