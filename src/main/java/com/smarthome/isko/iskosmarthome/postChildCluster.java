/*
 * Plain holder of four string values naming a cluster, its number, its device and a device; the
 * empty constructor leaves all four null.
 */
package com.smarthome.isko.iskosmarthome;

public class postChildCluster {

    public String clusterName;
    public String clusterNumber;
    public String clusterDevice;
    public String device;

    public postChildCluster() {
    }

    public postChildCluster(String clusterName, String clusterNumber, String clusterDevice, String device)
    {
        this.clusterName = clusterName;
        this.clusterNumber = clusterNumber;
        this.clusterDevice = clusterDevice;
        this.device = device;
    }
}
