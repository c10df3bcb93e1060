/*
 * Holds one device's serial number, name, status and electric-device value as strings; the empty
 * constructor leaves all four fields null.
 */
package com.smarthome.isko.iskosmarthome;

public class postDevice {
    public String serialNumber;
    public String deviceName;
    public String deviceStatus;
    public String electricDevice;


    public postDevice() {
    }

    public postDevice(String serialNumber, String deviceName, String deviceStatus,String electricDevice)
    {
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
        this.deviceStatus = deviceStatus;
        this.electricDevice = electricDevice;
    }
}
