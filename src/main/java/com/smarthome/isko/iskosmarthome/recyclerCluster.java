package com.smarthome.isko.iskosmarthome;

import java.io.Serializable;

/**
 * One row of the cluster list. Serializable because it travels between activities as the "extra".
 * The name is filled from the cluster's snapshot; the id is the cluster's Firebase key.
 */
public class recyclerCluster implements Serializable {

    private String clusterName;
    private String id;

    public recyclerCluster() {
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
