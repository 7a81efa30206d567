/*
 * Holds a device's MAC, password and status as parsed from the server's answers. It is also used
 * to build the queryDeviceState request. It is Serializable so it can travel inside a
 * DeviceInfoCache extra.
 */
package com.example.Study.interFace;

import java.io.Serializable;

/**
 * A device as the cloud server knows it.
 */
public class GDevice implements Serializable {
    private String macAdress;
    private String devicePswd;
    private int deviceStatus;

    public String getMacAdress() { return macAdress; }
    public void setMacAdress(String macAdress) { this.macAdress = macAdress; }
    public String getDevicePswd() { return devicePswd; }
    public void setDevicePswd(String devicePswd) { this.devicePswd = devicePswd; }
    public int getDeviceStatus() { return deviceStatus; }
    public void setDeviceStatus(int deviceStatus) { this.deviceStatus = deviceStatus; }
}
