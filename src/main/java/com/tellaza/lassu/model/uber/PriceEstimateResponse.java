/*
 * Binds the JSON prices array to a list of PriceEstimate objects.
 */
package com.tellaza.lassu.model.uber;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PriceEstimateResponse {
    @JsonProperty("prices")
    public List<PriceEstimate> prices;
}
