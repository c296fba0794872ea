/*
 * Maps one JSON price entry's display_name, low_estimate and estimate keys onto public fields.
 */
package com.tellaza.lassu.model.uber;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PriceEstimate {
    @JsonProperty("display_name")
    public String displayName;
    @JsonProperty("low_estimate")
    public int lowEstimate;
    @JsonProperty("estimate")
    public String estimate;
}
