/*
 * Holds the prefix that the service's actions and broadcasts start with.
 */
package com.garrorel.animeradio;

public class Dependence {
    /** Prefix of the service's intent actions and broadcasts. */
    public static final String APP_NAME = "com.garrorel.animeradio";
}
