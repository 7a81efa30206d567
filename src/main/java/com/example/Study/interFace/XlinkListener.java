package com.example.Study.interFace;

import android.os.IInterface;

/**
 * Events of GlinkAgent and its live link to the cloud.
 */
public interface XlinkListener extends IInterface {
    void onInitResult(int resultCode);

    void onConnected();

    void onClosed(String msgStr);

    void onDeviceStatus(String mac, int status);

    void onDevicePwd(String mac, String pwd);

    void onRecvPipeData(String mac, String hexData);
}
