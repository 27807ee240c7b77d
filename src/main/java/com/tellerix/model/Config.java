/*
 * Holds Gson-mapped SDK configuration and answers lookups over its networks list; getUnitsByType
 * and maxUnitsCount return null or zero when networks is absent.
 */
package com.tellerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Config {

    @SerializedName("sdk_link")
    public String sdkLink;
    @SerializedName("sdk_version")
    public String sdkVersion;
    @SerializedName("sdk_hash")
    public String sdkHash;
    @SerializedName("event_listener")
    public String eventListener;
    @SerializedName("timeout")
    public int cacheTimeout;
    @SerializedName("log")
    public int log;

    /**
     * list of networks, each with its units
     */
    @SerializedName("networks")
    public List<Network> networks;

    /**
     * Returns the units of the first network whose id equals unitType, or null when nothing
     * matches.
     */
    public List<Unit> getUnitsByType(String unitType) {
        if (networks == null) {
            return null;
        }
        for (Network network : networks) {
            if (unitType.equals(network.id)){
                return network.units;
            }
        }
        return null;
    }

    /**
     * Only sdkLink is checked.
     */
    public boolean isValid() {
        return sdkLink != null;
    }

    public int maxUnitsCount() {
        if (networks == null) {
            return 0;
        }
        // Networks with null units are skipped; unit lists of sizes 2, 5 and 3 give 5.
        int max = 0;
        for (Network network : networks) {
            if (network.units != null && network.units.size() > max) {
                max = network.units.size();
            }
        }
        return max;
    }
}
