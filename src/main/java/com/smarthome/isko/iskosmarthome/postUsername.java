/*
 * Pairs a cluster string with a user string; both stay null with the empty constructor.
 */
package com.smarthome.isko.iskosmarthome;

public class postUsername {
    public String cluster;
    public String user;

    public postUsername() {
    }

    public postUsername(String cluster, String user)
    {
        this.cluster = cluster;
        this.user = user;
    }
}
