package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Answer to GlinkAgent.getBindDeviceList: the user's subscribed devices; resultCode 2 when it failed.
 */
public interface GetBindDeviceListListener extends IInterface {
    void onGetBindDeviceList(List<GDevice> list, int resultCode) throws RemoteException;
}
