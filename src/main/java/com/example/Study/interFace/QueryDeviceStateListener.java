package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Answer to GlinkAgent.queryDeviceState: each device with its status; resultCode -2 when it failed.
 */
public interface QueryDeviceStateListener extends IInterface {
    void onQueryDeviceState(List<GDevice> list, int resultCode) throws RemoteException;
}
