package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to HttpUtl.addDeviceToServer: resultCode 1 when the MAC was added to the back end.
 */
public interface AddDeviceServerListener extends IInterface {
    void onAddDevice(String mac, int resultCode, String resultStr) throws RemoteException;
}
