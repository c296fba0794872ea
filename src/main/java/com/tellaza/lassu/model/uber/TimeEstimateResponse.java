/*
 * Binds the JSON times array to a list of TimeEstimate objects.
 */
package com.tellaza.lassu.model.uber;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TimeEstimateResponse {
    @JsonProperty("times")
    public List<TimeEstimate> times;
}
