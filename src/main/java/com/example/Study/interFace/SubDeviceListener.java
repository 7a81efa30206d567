package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.gotoSubDevice: resultCode 1 when subscribed, else bindType 119 for no such device.
 */
public interface SubDeviceListener extends IInterface {
    void onSubDevice(String macAddress, int resultCode, int bindType) throws RemoteException;
}
