package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.registerUser: resultCode 1 when the user was created.
 */
public interface RegisterListener extends IInterface {
    void onRegisterUser(MessageEntity messageEntity, int resultCode, String resultStr) throws RemoteException;
}
