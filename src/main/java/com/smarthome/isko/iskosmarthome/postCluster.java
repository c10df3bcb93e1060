/*
 * Pairs a count string with a cluster string; both stay null when built with the empty
 * constructor.
 */
package com.smarthome.isko.iskosmarthome;

public class postCluster {
    public String count;
    public String cluster;

    public postCluster() {
    }

    public postCluster(String count, String cluster)
    {
        this.count = count;
        this.cluster = cluster;
    }
}
