/*
 * Maps one JSON time entry and formats its estimate as minutes.
 */
package com.tellaza.lassu.model.uber;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeEstimate {
    @JsonProperty("display_name")
    public String displayName;
    @JsonProperty("estimate")
    public int estimate;

    public String toMinsString() {
        // Treats estimate as seconds and rounds: 150 becomes 2.5, shown as "3 mins".
        return String.valueOf(Math.round(estimate / 60f)) + " mins";
    }
}
