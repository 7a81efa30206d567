/*
 * Carries a device between screens as a Serializable intent extra. name, pwd, mac and type map
 * onto the device table. onLine, the GDevice and the send and return counts are runtime state that
 * DeviceInfoDao never stores, so a device read from the database starts with 0 and null for them.
 */
package com.example.Study.data;

import com.example.Study.interFace.GDevice;

import java.io.Serializable;

/**
 * A device as the app keeps it: saved fields, and its state while the app runs.
 */
public class DeviceInfoCache implements Serializable {
    /**
     * Not a table column; DeviceInfoDao fills it with "".
     */
    private String id;
    private String name;
    private String pwd;
    private String mac;
    private String type;
    private int onLine;
    /**
     * GDevice is also Serializable, so the object stays serializable with this field set.
     */
    private GDevice gDevice;
    private int sendCount;
    private int returnCount;

    public DeviceInfoCache(String id, String name, String pwd, String mac, String type) {
        this.id = id;
        this.name = name;
        this.pwd = pwd;
        this.mac = mac;
        this.type = type;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getMac() { return mac; }
    public String getType() { return type; }
    public int getOnLine() { return onLine; }
    public void setOnLine(int onLine) { this.onLine = onLine; }
    public GDevice getGDevice() { return gDevice; }
    public void setGDevice(GDevice gDevice) { this.gDevice = gDevice; }
    public int getSendCount() { return sendCount; }
    public void setSendCount(int sendCount) { this.sendCount = sendCount; }
    public int getReturnCount() { return returnCount; }
    public void setReturnCount(int returnCount) { this.returnCount = returnCount; }
}
