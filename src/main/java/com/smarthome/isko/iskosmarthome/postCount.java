/*
 * Carries cluster and device counts as strings, not numbers; the empty constructor leaves both
 * null.
 */
package com.smarthome.isko.iskosmarthome;

public class postCount {
    public String clusterCount;
    public String deviceCount;

    public postCount() {
    }

    public postCount(String clusterCount, String deviceCount)
    {
        this.clusterCount = clusterCount;
        this.deviceCount = deviceCount;
    }
}
