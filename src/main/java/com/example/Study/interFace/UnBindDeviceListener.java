package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.unBindDevice: resultCode 1 when the subscription was removed.
 */
public interface UnBindDeviceListener extends IInterface {
    void onUnBindDevice(String mac, int resultCode) throws RemoteException;
}
