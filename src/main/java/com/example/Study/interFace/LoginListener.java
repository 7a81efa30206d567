package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer to GlinkAgent.loginUser: loginState 2 when it failed, with the reason in infoStr.
 */
public interface LoginListener extends IInterface {
    void onLoginUser(MessageEntity messageEntity, int loginState, String infoStr) throws RemoteException;
}
