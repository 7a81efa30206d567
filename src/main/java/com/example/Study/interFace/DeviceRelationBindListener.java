package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.deviceRelationBind: status -2 when it failed.
 */
public interface DeviceRelationBindListener extends IInterface {
    void onDeviceRelationBind(int status, String message) throws RemoteException;
}
