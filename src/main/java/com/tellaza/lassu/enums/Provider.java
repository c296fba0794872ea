/*
 * Lists the five ride providers the app knows as plain constants with no attached data.
 */
package com.tellaza.lassu.enums;

public enum Provider {
    SIDE_CAR, LYFT, UBER, FLYWHEEL, INSTANTCAB;
}
