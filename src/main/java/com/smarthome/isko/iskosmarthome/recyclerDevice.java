package com.smarthome.isko.iskosmarthome;

/**
 * One row of the device list. Name and status are filled from the device's snapshot; the id is
 * the device's Firebase key.
 */
public class recyclerDevice {

    private String deviceName;
    private String deviceStatus;
    private String id;

    public recyclerDevice() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
