package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.sendPipeData: errorCode 0 when the device got the data.
 */
public interface SendPipeListener extends IInterface {
    void onSendLocalPipeData(MessageEntity msg, int errorCode, String errorMessage) throws RemoteException;
}
