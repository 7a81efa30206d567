/*
 * Shows one device passed in the "device" extra and lets the user open its control or test screens
 * or send a fixed pipe message to it. The DiffuseView tag acts as an idle flag: a send sets it
 * false and starts the animation, and handler message 333, posted 5 s later, restores it. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, updates the online
 * label, the stop flag and nowDevice's online value. It also rebuilds WAN string data into
 * fixed-size frames in oldDataWan.
 */
package com.example.Study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.AreaAddWindowSendDataNew;
import com.example.Study.view.DiffuseView;
import com.example.gicisky.HLKdoorlock.R;

public class ShowDemoActivity extends BaseActivity implements View.OnClickListener {
    private TextView m_tvName,m_tvtype;
    private DiffuseView diffuseView;
    private DeviceInfoCache nowDevice;
    /**
     * stop is set true when the socket connects or the device reports online, and false on socket
     * close, offline status or a refused send.
     */
    private boolean stop=true,zanting=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdemo);

        nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        initUI();
        reciverBand();
    }

    private void initUI() {
        findViewById(R.id.tvDelete).setOnClickListener(this);

        m_tvName=findViewById(R.id.tvName);
        diffuseView=findViewById(R.id.diffuseView);
        m_tvtype=findViewById(R.id.tv_type);
        findViewById(R.id.iv_tc).setOnClickListener(this);
        findViewById(R.id.iv_kg).setOnClickListener(this);
        findViewById(R.id.iv_mslog).setOnClickListener(this);
        findViewById(R.id.iv_btn).setOnClickListener(this);
        findViewById(R.id.bt_ceshi).setOnClickListener(this);
        m_tvName.setText(nowDevice.getName());
        // true means idle, so the first tap on iv_kg or iv_btn is allowed to send.
        diffuseView.setTag(true);
    }

    private void reciverBand() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("SOCKET_ON_CONNECTED");
        mFilter.addAction("SOCKET_ON_COLSED");
        mFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        mFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        mFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
        mFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
        mFilter.addAction("DEVICE_STATUS");
        registerReceiver(mBroadcastReceiver, mFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDelete:
                finish();
                break;
            case R.id.iv_tc:
                // The same nowDevice object is passed on as a Serializable extra.
                Intent intent=new Intent(this,ControlDeviceActivity.class);
                intent.putExtra("device",nowDevice);
                startActivity(intent);
                break;
            case R.id.iv_mslog:
                Toast.makeText(this,"敬请期待！",Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_ceshi:
                // The dialog reports a count, which is forwarded with the device to TestDevice.
                final AreaAddWindowSendDataNew areaAdd = new AreaAddWindowSendDataNew(this, R.style.Dialogstyle, new AreaAddWindowSendDataNew.PeriodListener() {
                    @Override
                    public void refreshListener(int count) {
                        Intent intent=new Intent(ShowDemoActivity.this,TestDevice.class);
                        intent.putExtra("device",nowDevice);
                        intent.putExtra("count",count);
                        startActivity(intent);
                    }
                });
                areaAdd.show();
                break;
            case R.id.iv_kg://开关
                // While the tag is false, any further taps on either button are ignored. Message
                // 333 after 5000 ms resets the tag, so at most one message is sent per 5 seconds.
                if ((boolean)diffuseView.getTag()){
                    diffuseView.setTag(false);
                    diffuseView.start();
                    handler.sendEmptyMessageDelayed(333,5000);
                    MessageEntity messageEntity1=new MessageEntity("0000000000A1600102","000000",nowDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(),messageEntity1,sendPipeListener);
                }
                break;
            case R.id.iv_btn://遥控器
                if ((boolean)diffuseView.getTag()){
                    diffuseView.setTag(false);
                    diffuseView.start();
                    handler.sendEmptyMessageDelayed(333,5000);
                    // iv_btn sends the same payload as iv_kg.
                    MessageEntity messageEntity=new MessageEntity("0000000000A1600102","000000",nowDevice.getMac());
                    GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(),messageEntity,sendPipeListener);
                }
                break;
            default:
                break;

        }

    }
    /**
     * Only what == 333 is handled. It marks the view idle again and stops the animation that the
     * send started.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==333){
                diffuseView.setTag(true);
                diffuseView.stop();
            }
        }
    };

    private void SendData(String str) {
        // Any online value other than 1, such as the 2 stored on socket close, stops the send and
        // clears stop.
        if (nowDevice.getOnLine() != 1) {
            stop = false;
            Toast.makeText(this, "设备已离线", Toast.LENGTH_SHORT).show();
            return;
        }
        MessageEntity messageEntity=new MessageEntity(str,"000000",nowDevice.getMac());
        GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(),messageEntity,sendPipeListener);
    }

    private SendPipeListener sendPipeListener = new SendPipeListener() {
        @Override
        public void onSendLocalPipeData(MessageEntity messageEntity, int status, String message) throws RemoteException {

        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Persists across broadcasts, so a frame whose hex arrives split over two WAN broadcasts is
     * still joined.
     */
    private String oldDataWan = "";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SOCKET_ON_CONNECTED")) {
                stop = true;
            } else if (action.equals("SOCKET_ON_COLSED")) {
                m_tvtype.setText("离线");
                m_tvtype.setTextColor(0xFFFF0000);
                stop = false;
                // Marks the device offline, so SendData refuses to send until a DEVICE_STATUS
                // broadcast reports it online.
                nowDevice.setOnLine(2);
            }else if(action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {//收到公网设备数据
                String dataString = intent.getStringExtra("result_data");
                String mac = intent.getStringExtra("result_mac");
                // Data for any other device is ignored; the MAC match is case-insensitive.
                if (dataString == null || mac == null || !mac.equalsIgnoreCase(nowDevice.getMac())) return;
                dataString = dataString.replace(" ","");
                // The loop only ends through the return below. With an odd-length string, the last
                // single character is dropped because fewer than 2 characters remain.
                while (true) {
                    if (dataString.length() < 2) return;
                    oldDataWan += dataString.substring(0, 2);
                    dataString = dataString.substring(2);
                    // A frame is 24 hex characters (12 bytes) that starts with "cc" and ends with
                    // "dd", for example "CC" + 20 characters + "DD". The buffer is cleared after
                    // each matched frame, and a full buffer that is no frame drops its oldest byte.
                    if (oldDataWan.substring(0, 2).equalsIgnoreCase("cc") && oldDataWan.length() == 24 && oldDataWan.substring(22).equalsIgnoreCase("dd")) {
                        dataAnalysis(oldDataWan);
                        oldDataWan = "";
                    } else if (oldDataWan.length() == 24) {
                        oldDataWan = oldDataWan.substring(2);
                    }
                }
            }else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {//收到局域网设备数据
                String dataString = intent.getStringExtra("result_data");
                String mac = intent.getStringExtra("result_mac");
                if (mac == null || !mac.equalsIgnoreCase(nowDevice.getMac())) return;
            }else if (action.equals("DEVICE_STATUS")) {
                String mac = intent.getStringExtra("DEVICE_MAC");
                if (mac != null && mac.equalsIgnoreCase(nowDevice.getMac())) {
                    int status = intent.getIntExtra("DEVICE_STATUS", -1);
                    // When the extra is missing, online defaults to 2 and the offline label is
                    // shown, while status defaults to -1 and is stored on the device.
                    int online = intent.getIntExtra("DEVICE_STATUS", 2);
                    if (online == 1) {
                        m_tvtype.setText("在线");
                        m_tvtype.setTextColor(0xFF26FA49);
                        stop = true;
                    } else {
                        m_tvtype.setText("离线");
                        m_tvtype.setTextColor(0xFFFF0000);
                        stop = false;
                    }
                    nowDevice.setOnLine(status);
                }
            }
        }
    };



    private void dataAnalysis(String Data) {
       Data.substring(2, 4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

}
