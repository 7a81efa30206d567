/*
 * Sends Wi-Fi credentials to a device by multicast, then polls a gateway until that device reports
 * in. The Start button checks the SSID, password, send period and a 12- or 17-character MAC, then
 * posts MSG_SEND to a HandlerThread. That thread's callback encodes the SSID, password and phone's
 * IPv4 address as bytes, and sends each byte as the length of a UDP packet to a 225.x.x.x group
 * built from the byte index and MAC digits. The same click starts GlinkAgent sub-device lookups,
 * which pass through subDeviceListener and the main-thread handler to repeated state queries
 * answered by onQueryDeviceStateListener. The flags is_finished, send_run and IsStart are written
 * on the main thread and stop the send loop and the polling.
 */
package com.example.Study;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKdoorlock.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Work is split across threads: the main thread runs the UI, mServiceHandler's HandlerThread runs
 * error forwarding and the send loop, and mMainHandler brings results from that thread back to the
 * UI.
 */
public class UdpClientActivity extends Activity {

	/**
	 * Message what codes shared by mServiceHandler's callback and mMainHandler; mMainHandler also
	 * reads what 1, the same number as MSG_SEND, as configuration finished.
	 */
	public static final int MSG_ERROR = 3;
	public static final int MSG_ERROR_MAC_ADDRESS = 4;
	public static final int MSG_ERROR_PASSWORD = 6;
	public static final int MSG_ERROR_SEND_PERIOD = 5;
	public static final int MSG_RECEIVE = 2;
	public static final int MSG_SEND = 1;
	/**
	 * Used both as the local port each MulticastSocket binds and as the destination port of every
	 * packet.
	 */
	public static final int SCONFIG_PORT = 12345;

	private UDPClient client;
	private SocketAddress socketAddress = null;
	private String ip_address = null;
	private String ssid = null;
	private String password = null;
	private String mac_address = null;
	private int send_period = 0;	// 毫秒
	private String BASE_GROUP_ADDR = "225.0.0.0";   //组播地址

	/**
	 * The first and last six hex digits of the MAC without separators, set by Start and split
	 * further by even_pack and odd_pack in the send loop.
	 */
	private String temp_hexL = null;
	private String temp_hexS = null;
	/**
	 * Scratch values of the send loop: address ends as the group base plus address2 (byte index
	 * times 16) plus address3 (the MAC-derived part).
	 */
	private long address = 0;
	private long address2 = 0;
	private long address3 = 0;

	private EditText m_etMac;
	private EditText m_etMsec;
	private CheckBox m_cb;
	private Button start;
	private Button stop;
	private TextView finish;
	private EditText m_edPwd;		// 密码输入框
	TextView text;
	private TextView m_tvSSID;

	/**
	 * A value of 1 stops the send loop; Start sets it to 0, and Stop, onDestroy, a status-1 query
	 * result with a pending MAC, and bindType 119 set it to 1.
	 */
	private int is_finished = 0;
	private volatile int send_run = 0;	// 每次开始加一，旧的发送循环见到即退出

	private HandlerThread thread;
	private Handler mServiceHandler;

	/**
	 * Gates the polling in handler: while false, queued what 0 and what 1 messages do nothing,
	 * which ends the retry chain.
	 */
	private boolean IsStart = false;

	private String deviceMacing;// 待添加的设备mac
	/**
	 * Holds one device after onSubDevice status 1 clears and refills it; handler's what 1 queries
	 * entry 0 only.
	 */
	private List<DeviceInfoCache> deviceList = new ArrayList<>();
	WifiManager.MulticastLock mcLock = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airkiss);
		
		initUI();
		initData();
	}

	/**
	 * Takes the scanner text in the form HLK-LC01&<mac>; for example HLK-LC01&A1B2C3D4E5F6 puts
	 * A1B2C3D4E5F6 in the MAC field. Fields after the second are ignored, the request code is not
	 * checked, and a scan that returns no data changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		String result = data.getStringExtra("result");
		String[] res = result.split("&");
		if (res.length < 2 || !res[0].equals("HLK-LC01")) {
			Toast.makeText(this, "请扫描有效二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		m_etMac.setText(res[1]);
	}

	/**
	 * The period field shows the saved value, or 10 ms when none was saved; the saved ssid is only
	 * logged. The HandlerThread and mServiceHandler are created here, and Start posts to them.
	 */
	private void initData() {
		SharedPreferences preference = getSharedPreferences("pref", 0);
		String pref_ssid = preference.getString("ssid", "");
		String send_period = preference.getString("send_period", "10");

		String ssid_name;
		String mWifi = getWifiName();
		if (mWifi != null) {
			// The regex removes a quote followed by a space at the start or a space followed by a
			// quote at the end. Then substring drops the first and last character, so a reported
			// "Home" with its quotes becomes Home.
			mWifi = mWifi.replaceAll("^\" | \"$", "");
			ssid_name = mWifi.substring(1, mWifi.length() - 1);
		} else {
			ssid_name = "";
		}
		Log.e("DPM2", "ssid_name : " + ssid_name);
		Log.e("DPM2", "pref_ssid : " + pref_ssid);
		Log.e("DPM2", "send_period : " + send_period);
		m_tvSSID.setText(ssid_name);
		m_etMsec.setText(send_period);

		// The looper must be running before the Handler is built on it; every MSG_SEND and error
		// message posted by Start is then handled one at a time on this thread.
		thread = new HandlerThread("HandlerThread");
		thread.start();
		mServiceHandler = new Handler(thread.getLooper(), callback);
		client = new UDPClient();
		client.start();
	}

	private void initUI() {

		m_tvSSID = (TextView) findViewById(R.id.tvSSID);
		m_edPwd = (EditText) findViewById(R.id.edPwd);
		m_etMac = (EditText) findViewById(R.id.etMac);
		m_etMsec = (EditText) findViewById(R.id.etMsec);
		start = (Button) findViewById(R.id.tvConfig);
		stop = (Button) findViewById(R.id.tvStop);
		finish = (TextView) findViewById(R.id.tvDelete);
		text = (TextView) findViewById(R.id.textView1);
		m_cb = (CheckBox)findViewById(R.id.cbDisplayPassword);
		m_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					// show password
					m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					// hide password
					m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});
		// Opens the scanner with request code 100; its answer arrives in onActivityResult.
		findViewById(R.id.iv_sys).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UdpClientActivity.this, CaptureActivity.class);
				intent.putExtra("activity","Udp");
				startActivityForResult(intent, 100);
			}
		});

		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		start.setOnClickListener(new View.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View arg0) {
				// Reads the inputs on the main thread and hands all sending to mServiceHandler,
				// tagging MSG_SEND with the current send_run so the loop can tell whether it is
				// still the latest run.
				try {
					ssid = m_tvSSID.getText().toString();
					password = m_edPwd.getText().toString();
					if (ssid.length() == 0) {
						Toast.makeText(UdpClientActivity.this, "请连接有效wifi，重新配置", Toast.LENGTH_SHORT).show();
						return;
					}
					if (password.length() == 0) {
						Log.e("DPM", "password.length() : " + password.length());
						Message mes1 = mServiceHandler.obtainMessage();
						mes1.what = MSG_ERROR_PASSWORD;
						mes1.obj = "Input Password";
						mServiceHandler.sendMessage(mes1);
						return;
					}
					mac_address = m_etMac.getText().toString();
					String temp_msec = m_etMsec.getText().toString();
					// A non-numeric period is refused like one out of range.
					send_period = Integer.parseInt(temp_msec);

					is_finished = 0;
					// send_run is raised before the period and MAC checks below, so a click that
					// fails those checks still ends a loop already running. A non-numeric period
					// throws before this line and leaves a running loop alone.
					send_run++;
					// client is created in initData, so this branch runs only when it is null.
					if (client == null) {
						try {
							client = new UDPClient();
							client.start();
							Log.e("DPM", "start");
						} catch (RuntimeException e) {
							Log.e("DPM", "RuntimeException");
						}
						start.setEnabled(false);
						stop.setEnabled(true);
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					mServiceHandler.sendEmptyMessage(MSG_ERROR_SEND_PERIOD);
					return;
				} catch (NetworkOnMainThreadException ex1) {
					ex1.printStackTrace();
					return;
				}

				// Start is disabled before the period and MAC checks, and each failure path posts
				// an error whose mMainHandler case re-enables it. Periods from 0 to 1000 ms pass,
				// and 0 means no pause between packets.
				start.setEnabled(false);
				start.setText("正在配置...");
				stop.setEnabled(true);
				// check send_period
				if (send_period >= 0 && send_period <= 1000) {
				} else {
					Log.e("DPM", "send_period : " + send_period);
					Message mes1 = mServiceHandler.obtainMessage();
					mes1.what = MSG_ERROR_SEND_PERIOD;
					mes1.obj = "Send Period should be input 0 ~ 1000";
					mServiceHandler.sendMessage(mes1);
					return;
				}
				// check mac_address
				if (mac_address.length() == 12) {
					// Twelve characters are taken as bare hex, so A1B2C3D4E5F6 gives temp_hexL
					// A1B2C3 and temp_hexS D4E5F6.
					temp_hexL = mac_address.substring(0, 6);
					temp_hexS = mac_address.substring(6, 12);

					Log.e("DPM", "temp_hexL : " + temp_hexL);
					Log.e("DPM", "temp_hexS : " + temp_hexS);

					String path = m_tvSSID.getText().toString();
					Message msg1 = mServiceHandler.obtainMessage();

					msg1.what = MSG_SEND;
					msg1.arg1 = send_run;
					msg1.obj = path;
					mServiceHandler.sendMessage(msg1);
				} else if (mac_address.length() == 17) {
					String s_1 = mac_address.substring(0, 2);
					String s_2 = mac_address.substring(3, 5);
					String s_3 = mac_address.substring(6, 8);
					String s_4 = mac_address.substring(9, 11);
					String s_5 = mac_address.substring(12, 14);
					String s_6 = mac_address.substring(15, 17);
					Log.e("DPM", "S_1 : " + s_1);
					Log.e("DPM", "S_2 : " + s_2);
					Log.e("DPM", "S_3 : " + s_3);
					Log.e("DPM", "S_4 : " + s_4);
					Log.e("DPM", "S_5 : " + s_5);
					Log.e("DPM", "S_6 : " + s_6);

					temp_hexL = s_1 + s_2 + s_3;
					temp_hexS = s_4 + s_5 + s_6;

					Log.e("DPM", "temp_hexL : " + temp_hexL);
					Log.e("DPM", "temp_hexS : " + temp_hexS);

					String path = m_tvSSID.getText().toString();
					Message msg1 = mServiceHandler.obtainMessage();
					msg1.what = MSG_SEND;
					msg1.arg1 = send_run;
					msg1.obj = path;
					mServiceHandler.sendMessage(msg1);
				} else {
					Message mes1 = mServiceHandler.obtainMessage();
					mes1.what = MSG_ERROR_MAC_ADDRESS;
					mes1.obj = "Invalid MAC Address";
					mServiceHandler.sendMessage(mes1);
					return;
				}
				// Sub-device polling starts once the period and MAC are valid. It keeps going for
				// as long as IsStart is true.
				IsStart = true;
				GlinkAgent.getInstance().gotoSubDevice(mac_address, subDeviceListener);
			}

		});
		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only clears the flags and resets the buttons. The send loop notices is_finished
				// after its current packet and sleep, and the polling handler stops at its next
				// message.
				IsStart = false;
				is_finished = 1;
				start.setText("开始配置");
				start.setEnabled(true);
				stop.setEnabled(false);
				Log.e("DPM", "stop MSG_CLIENT_STOP");
			}
		});

		// Registered here and unregistered in onDestroy, so the SSID label follows the current
		// Wi-Fi connection while the activity lives.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(myNetReceiver, intentFilter);// 注册监听函数
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The flags are set first so a running send loop and any poll reply stop; removing
		// handler's messages cuts the retry chain at once.
		is_finished = 1;
		IsStart = false;
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(myNetReceiver);
		// Saves the password, MAC and period in the pref file; initData reads back only the
		// period.
		SharedPreferences preference = getSharedPreferences("pref", 0);
		SharedPreferences.Editor editor = preference.edit();
		String str_password = m_edPwd.getText().toString();
		editor.putString("password", str_password);
		String str_address = m_etMac.getText().toString();
		editor.putString("mac_address", str_address);
		String str_send_period = m_etMsec.getText().toString();
		editor.putString("send_period", str_send_period);
		editor.commit();
		// Quitting the looper drops queued messages, while a message already being handled runs on
		// until its loop checks is_finished.
		client.interrupt();					//释放广播线程资源
		thread.quit();						//释放消息发送线程资源
	}

	/**
	 * On each connectivity change with an available Wi-Fi network, re-reads the SSID with the same
	 * quote stripping as initData. Ethernet and mobile networks are only logged, and losing
	 * connectivity leaves the label as it was.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isAvailable()) {
					// 分别判断无线网络和移动网络的连接并作出相关操作
					if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						String ssid_name;
						String mWifi = getWifiName();
						if (mWifi != null) {
							mWifi = mWifi.replaceAll("^\" | \"$", "");
							ssid_name = mWifi.substring(1, mWifi.length() - 1);
						} else {
							ssid_name = "";
						}
						m_tvSSID.setText(ssid_name);
					} else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
						// 测试当前网络
						Log.e("网络监测", "当前网络2G");
					} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
						// 测试当前网络
						Log.e("网络监测", "当前网络3G");
					}
				}
			}
		}
	};

	/**
	 * run and quit have empty bodies, so a started UDPClient returns from run straight away.
	 */
	public class UDPClient extends Thread {

		public void quit() {
		}
		
		@Override
		public void run() {
		}
	}

	/**
	 * Runs on the HandlerThread. Error codes are passed on to mMainHandler with fixed text, while
	 * MSG_SEND runs the whole send loop inside this one call.
	 */
	Handler.Callback callback = new Handler.Callback() {

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case MSG_ERROR_MAC_ADDRESS: {
					Message mes1 = mMainHandler.obtainMessage();
					mes1.what = MSG_ERROR_MAC_ADDRESS;
					mes1.obj = "Invalid MAC Address";
					mMainHandler.sendMessage(mes1);
				}
				break;

				case MSG_ERROR_SEND_PERIOD: {
					Message mes1 = mMainHandler.obtainMessage();
					mes1.what = MSG_ERROR_SEND_PERIOD;
					mes1.obj = "Send Period should be input 0 ~ 1000";
					mMainHandler.sendMessage(mes1);
				}
				break;

				case MSG_ERROR_PASSWORD: {
					Message mes1 = mMainHandler.obtainMessage();
					mes1.what = MSG_ERROR_PASSWORD;
					mes1.obj = "Input Password";
					mMainHandler.sendMessage(mes1);
				}
				break;

				case MSG_SEND: {
					// 获取本地ip地址 4个字节
					String addStr = null;
					try {
						// Walks every interface that is up and not loopback; addStr keeps the last
						// IPv4 address seen, so with several active interfaces the later one in
						// enumeration order is used. With none, MSG_ERROR is shown and nothing is
						// sent.
						for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();
							if (!intf.isLoopback() && intf.isUp()) {
								for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
									InetAddress inetAddress = enumIpAddr.nextElement();
									if (!(inetAddress instanceof Inet6Address)) {
										addStr = inetAddress.getHostAddress();
										System.out.println(intf.getDisplayName() + " " + addStr);
									}
								}
							}
						}
					} catch (SocketException ex) {
						throw new RuntimeException(ex);
					}
					if (addStr == null) {
						mMainHandler.sendEmptyMessage(MSG_ERROR);
						break;
					}

					String [] split = addStr.split("\\.");
					
					Log.e("DPM", "split[0] : " + split[0]);
					Log.e("DPM", "split[1] : " + split[1]);
					Log.e("DPM", "split[2] : " + split[2]);
					Log.e("DPM", "split[3] : " + split[3]);

					try {
						// The length fields count the bytes that getBytes() writes.
						byte[] ssidBytes = ssid.getBytes();
						byte[] pswd = password.getBytes();

						// Payload layout: total length, SSID length, SSID bytes, password length,
						// password bytes, four IP octets. The first byte counts the whole payload,
						// itself included: SSID Home (4 bytes) and password 12345678 (8 bytes)
						// give 4+8+1+1+1+4 = 19. write keeps only the low 8 bits, so totals above
						// 255 wrap.
						ByteArrayOutputStream bs = new ByteArrayOutputStream();
						// data length
						bs.write((byte)(ssidBytes.length + pswd.length + 1 + 1 + 1 + 4));
						bs.write((byte)(ssidBytes.length));			// 1
						bs.write(ssidBytes);						// ssid_length
						bs.write((byte)(pswd.length));				// 1
						bs.write(pswd);								//password_length
						// write(int) stores each octet from 0 to 255 as one byte.
						bs.write(Integer.parseInt(split[0]));
						bs.write(Integer.parseInt(split[1]));
						bs.write(Integer.parseInt(split[2]));
						bs.write(Integer.parseInt(split[3]));

						byte[] byteArray = bs.toByteArray();
						Log.e("DPM", "byteArray length : " + byteArray.length);

						// Up to 300 rounds, each sending one packet per payload byte. With 19
						// bytes and a 10 ms period, a round takes about 200 ms (19 sleeps plus 10
						// ms), so a full run lasts about a minute.
						for(int j=0;j<300;j++)
						{
							for (int i = 0; i < byteArray.length; i++) 
							{
								address = ipToLong(BASE_GROUP_ADDR);
								Log.e("DPM", "address : " + address );      	
								
								address2 = i;
								address2 = address2 * 16;
								Log.e("DPM", "i : " + i + "address2 : " + address2);							
								
								
								// The MAC part cycles every four bytes: even digits of temp_hexL,
								// odd digits of temp_hexL, then the same for temp_hexS. For i 1,
								// odd_pack(A1B2C3) is 0x123, which becomes 0x10203, plus 16,
								// giving 225.1.2.19.
								if((i%4)==0)	{			// 偶字节包
									address3 = address_to_pack(even_pack(temp_hexL));
								} else if((i%4)==1)	{		// 奇字节包
									address3 = address_to_pack(odd_pack(temp_hexL));
								} else if((i%4)==2){		// 偶字节包
									address3 = address_to_pack(even_pack(temp_hexS));
								} else {
									address3 = address_to_pack(odd_pack(temp_hexS));
								}
								Log.e("DPM", "address3 : " + address3 );

								address = address + address2 + address3;
								Log.e("DPM", "address3 : " + address + " IP" + longToIp(address));

								InetAddress groupAddress = InetAddress.getByName(longToIp(address));
								String ip_address = groupAddress.getHostAddress();
								socketAddress = new InetSocketAddress(ip_address, SCONFIG_PORT);

								Log.e("DPM", "ip_address : " + ip_address);
								Log.e("DPM", "groupAddress : " + groupAddress);

								// 包长 = 数据字节 + 36
								int hex_temp = 0;
								if(byteArray[i]>0)
								{
									hex_temp = byteArray[i]+0x24;
								} else {
									hex_temp = (byteArray[i]&0xff)+0x24;
								}

								byte[] temp_data = new byte[hex_temp];
								// Every byte is 0x30; only the length and the destination change
								// from packet to packet.
								Arrays.fill(temp_data,(byte)0x30);

								Log.e("DPM3", "buffer : " +temp_data);
								Log.e("DPM3", "ip_address : " +ip_address);

								// Each packet gets a new socket bound to port 12345. The socket
								// joins the group, sends, leaves and is closed, also when a step
								// throws, so none outlives one packet. An IOException at any step
								// ends the whole loop and reports MSG_ERROR.
								try (MulticastSocket multicast_socket = new MulticastSocket(SCONFIG_PORT)) {
									DatagramPacket msgPacket = new DatagramPacket(temp_data,hex_temp,socketAddress);

									Log.e("DPM","send 1");
									multicast_socket.joinGroup(groupAddress);		
									Log.e("DPM","send 2");
									Log.e("DPM","send 3");
									Log.e("DPM","send 4");
									multicast_socket.send(msgPacket);
									Log.e("DPM","send 5");
									multicast_socket.leaveGroup(groupAddress);
									Log.e("DPM","send 6");
									multicast_socket.close();
								}
								Log.e("DPM","send 7");
								try {
									// This pauses the HandlerThread running this callback. Messages posted
									// to mServiceHandler meanwhile, including error messages from
									// the Start button, wait until the whole loop ends.
									Thread.sleep(send_period);
								} catch (InterruptedException e) {
									e.printStackTrace();
									Log.e("DPM", "InterruptedException");
								}
								Log.e("DPM","send 8");
								// is_finished is set from the main thread by Stop, onDestroy or a
								// successful device query, and a new Start changes send_run. Both
								// are checked after each packet, so the loop stops within one
								// send_period.
								if(is_finished == 1 || msg.arg1 != send_run) {
									break;
								}

							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Checked again after each round, because the inner break leaves only
							// the byte loop.
							if(is_finished == 1 || msg.arg1 != send_run) {
								break;
							}
							Log.e("DPM","send 9");
						}
						if (msg.arg1 == send_run) {		// 被新的开始取代的循环不报结束
							mMainHandler.sendEmptyMessage(1);
						}
					} catch (IOException e) {
						// Socket or address errors end the loop and show Send Error; the buttons
						// stay as they are, because mMainHandler's MSG_ERROR case only shows a
						// toast.
						Message msg_1 = mMainHandler.obtainMessage();
						msg_1.what = MSG_ERROR;
						msg_1.obj = e.toString();
						mMainHandler.sendMessage(msg_1);
						e.printStackTrace();
					} catch (Exception e) {
						Message msg_1 = mMainHandler.obtainMessage();
						msg_1.what = MSG_ERROR;
						msg_1.obj = e.toString();
						mMainHandler.sendMessage(msg_1);
						e.printStackTrace();
					}
				}
					break;
				
				default:
					break;
			}

			// Returning false lets the Handler's own handleMessage run as well; that Handler has
			// no override.
			return false;
		}
		
	};
	
	public static long ipToLong(String add) {
	     String[] add_array = add.split("\\.");// 转成数值
		long address = 0;
		for (int i = 0; i < add_array.length; i++)
		{
			int power = 3 - i;
			address += (Integer.parseInt(add_array[i]) * Math.pow(256,
			power));
		}
		
		
		return address;
	}
	
	/**
	 * Packs four bytes into an int, big-endian, masking each to 0..255 first, so {0xC0, 0xA8,
	 * 0x01, 0x17} gives 0xC0A80117.
	 */
	public int byteToint(byte[] array)
	{
		int b;
		b = (array[0] &0xff)<<24 | (array[1] &0xff)<<16 | (array[2] &0xff)<<8 | (array[3] &0xff);
		return b;
	}
	
	/**
	 * Builds a three-hex-digit number from the characters at indexes 0, 2 and 4: A1B2C3 gives A, B
	 * and C, so 0xA00 + 0xB0 + 0xC = 0xABC (2748). The argument needs at least five hex
	 * characters, or substring or parseInt throws.
	 */
	public int even_pack(String half_add)
	{
		Log.e("DPM", "even_pack half_add : " + half_add);
		int number_1 = 0;
		int number_2 = 0;
		int number_3 = 0;
		int temp_address_result = 0;
		String temp_1 = null;
		String temp_2 = null;
		String temp_3 = null;
		temp_1 = half_add.substring(0, 1);
		temp_2 = half_add.substring(2, 3);
		temp_3 = half_add.substring(4, 5);
		String s1 = temp_1 + "00";
		String s2 = temp_2 + "0";
		number_1 = Integer.parseInt(s1, 16);
		number_2 = Integer.parseInt(s2, 16);
		number_3 = Integer.parseInt(temp_3, 16);
		Log.e("DPM", "even_pack s1 : " + s1);
		Log.e("DPM", "even_pack s2 : " + s2);
		Log.e("DPM", "even_pack number_1 : " + number_1);
		Log.e("DPM", "even_pack number_2 : " + number_2);
		Log.e("DPM", "even_pack number_3 : " + number_3);
		temp_address_result = number_1 + number_2 + number_3;
		Log.e("DPM", "even_pack number_1 : " + number_1);
		Log.e("DPM", "even_pack number_2 : " + number_2);
		Log.e("DPM", "even_pack number_3 : " + number_3);
		Log.e("DPM", "even_pack temp_address_result : " + temp_address_result);
		return temp_address_result;
	}
	
	/**
	 * Same as even_pack but with indexes 1, 3 and 5, so A1B2C3 gives 0x123 (291).
	 */
	public int odd_pack(String half_add)
	{
		Log.e("DPM", "odd_pack half_add : " + half_add);
		// The whole string is parsed as hex and the result discarded, so a non-hex string throws
		// NumberFormatException here; the send loop's catch reports it as MSG_ERROR.
		Integer.parseInt(half_add, 16);
		int number_1 = 0;
		int number_2 = 0;
		int number_3 = 0;
		int temp_address_result = 0;
		String temp_1 = null;
		String temp_2 = null;
		String temp_3 = null;
		temp_1 = half_add.substring(1, 2);
		temp_2 = half_add.substring(3, 4);
		temp_3 = half_add.substring(5, 6);
		String s1 = temp_1 + "00";
		String s2 = temp_2 + "0";
		number_1 = Integer.parseInt(s1, 16);
		number_2 = Integer.parseInt(s2, 16);
		number_3 = Integer.parseInt(temp_3, 16);
		Log.e("DPM", "odd_pack s1 : " + s1);
		Log.e("DPM", "odd_pack s2 : " + s2);
		Log.e("DPM", "odd_pack number_1 : " + number_1);
		Log.e("DPM", "odd_pack number_2 : " + number_2);
		Log.e("DPM", "odd_pack number_3 : " + number_3);
		temp_address_result = number_1 + number_2 + number_3;
		Log.e("DPM", "odd_pack number_1 : " + number_1);
		Log.e("DPM", "odd_pack number_2 : " + number_2);
		Log.e("DPM", "odd_pack number_3 : " + number_3);
		Log.e("DPM", "odd_pack temp_address_result : " + temp_address_result);
		return temp_address_result;
	}
	
	/**
	 * Spreads the three hex digits of its argument over 20 bits: the first times 0x10000, the
	 * second times 0x1000 and the third as it is. 0xABC becomes 0xA0000 + 0xB000 + 0xC = 0xAB00C,
	 * which puts A in the low nibble of the second octet, B in the high nibble of the third and C
	 * in the low nibble of the fourth, leaving the fourth octet's high nibble for the byte index
	 * times 16.
	 */
	public int address_to_pack(int address)
	{
		Log.e("DPM", "address_to_pack : " + address);
		int number_1 = 0;
		int number_2 = 0;
		int number_3 = 0;
		int temp_address_result = 0;
		String strString = "";
		String temp_1 = null;
		String temp_2 = null;
		String temp_3 = null;
		strString = Integer.toHexString(address);
		Log.e("DPM", "address_to_pack hex : " + strString);
		// Pads values up to 255 to three digits, so 0x5 becomes 005 and 0x4F becomes 04F. From
		// values above 0xFFF only the first three digits are used.
		if (address<=255)
		{
			if (address<=15)
			{
				strString = "00" + strString;
			}else {
				strString = "0" + strString;
			}
		}

		temp_1 = strString.substring(0, 1);
		temp_2 = strString.substring(1, 2);
		temp_3 = strString.substring(2, 3);
		String s1 = temp_1 + "0000";
		String s2 = temp_2 + "000";
		number_1 = Integer.parseInt(s1, 16);
		number_2 = Integer.parseInt(s2, 16);
		number_3 = Integer.parseInt(temp_3, 16);
		Log.e("DPM", "address_to_pack s1 : " + s1);
		Log.e("DPM", "address_to_pack s2 : " + s2);
		Log.e("DPM", "address_to_pack number_1 : " + number_1);
		Log.e("DPM", "address_to_pack number_2 : " + number_2);
		Log.e("DPM", "address_to_pack number_3 : " + number_3);
		temp_address_result = number_1 + number_2 + number_3;
		Log.e("DPM", "address_to_pack temp_address_result : " + temp_address_result);
		return temp_address_result;
	}

	
	// 将长整数表示的ip地址转换为x.x.x.x格式的字符串
	public String longToIp(long ip) {
		// Takes the low 8 bits four times, inserting each at the front, so 0xE10AB00C gives
		// 225.10.176.12.
		StringBuilder sb = new StringBuilder(15);
		for (int i = 0; i < 4; i++) {
			sb.insert(0, Long.toString(ip & 0xff));
			if (i < 3)
				sb.insert(0, '.');
			ip = ip >> 8;
		}
		return sb.toString();
	}

	/**
	 * Returns the SSID as WifiManager reports it, quotes included, only while Wi-Fi is enabled and
	 * the supplicant state is COMPLETED; otherwise it returns null.
	 */
	public String getWifiName() {
		Context mContext = this.getApplicationContext();// 获取应用上下文
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(android.content.Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				SupplicantState state = wifiInfo.getSupplicantState();
				if (state == SupplicantState.COMPLETED) {
					return wifiInfo.getSSID();
				}
			}
		}
		return null;
	}

	/**
	 * Built while the activity is constructed on the main thread, so it uses the main looper and
	 * its toasts and button changes happen there.
	 */
	private Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			 // Sent when a send loop ends without being replaced by a newer Start, including after
			 // Stop.
			 case 1:
				 Toast.makeText(UdpClientActivity.this, "配置结束", Toast.LENGTH_SHORT).show();
				start.setText("开始配置");
				start.setEnabled(true);
				stop.setEnabled(false);
				break;
			 case MSG_ERROR_SEND_PERIOD:
				 Toast.makeText(UdpClientActivity.this, "Send Period should be input 0 ~ 1000", Toast.LENGTH_SHORT).show();
				 start.setEnabled(true);
				 stop.setEnabled(false);
				 break;
			 case MSG_ERROR_MAC_ADDRESS:
				 Toast.makeText(UdpClientActivity.this, "Invalid MAC Address", Toast.LENGTH_SHORT).show();
				 start.setEnabled(true);
				 stop.setEnabled(false);
				 break;
			 case MSG_ERROR_PASSWORD:
				 Toast.makeText(UdpClientActivity.this, "Input Password", Toast.LENGTH_SHORT).show();
				 start.setEnabled(true);
				 stop.setEnabled(false);
				 break;

			 case MSG_ERROR:
				Toast.makeText(UdpClientActivity.this, "Send Error", Toast.LENGTH_SHORT).show();
				break;
			case MSG_RECEIVE:
				text.append((String) msg.obj + "\n");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives GlinkAgent state results and updates the deviceList entry whose MAC matches,
	 * ignoring case. Statuses 2, 3, 4, -2, -1 and 5 queue another query in 3 s, while 0, 1 and
	 * unknown statuses end the polling. Statuses 1, 3 and 4 store the device password and write
	 * the entry through DeviceInfoDao; -1 and 5 clear the password before writing.
	 */
	QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {

		@Override
		public void onQueryDeviceState(List<GDevice> list, int resultCode) throws RemoteException {
			// A failed request marks entries still at -1 as 2 and queues no further query.
			if (resultCode == -2) {
				Toast.makeText(UdpClientActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
				for (DeviceInfoCache device : deviceList) {
					if (device.getOnLine() == -1) {
						device.setOnLine(2);// 请求设备状态失败则离线
					}
				}
			} else {
				for (GDevice device : list) {
					Log.e("UdpClientActivity", "QueryDeviceStateListener：" + device.getMacAdress() + "，status：" + device.getDeviceStatus());
					switch (device.getDeviceStatus()) {
						case 0:// 设备不存在
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(0);
									device1.setGDevice(device);
								}
							}
							Toast.makeText(UdpClientActivity.this, "该设备不存在", Toast.LENGTH_SHORT).show();
							break;
						case 2:
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(2);
									device1.setGDevice(device);
								}
							}
							handler.sendEmptyMessageDelayed(1,3000);
							break;
						case 1:
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(1);
									device1.setGDevice(device);
									device1.setPwd(device.getDevicePswd());
									DeviceInfoDao deviceInfoDao = new DeviceInfoDao(UdpClientActivity.this);
									deviceInfoDao.updateData(device1);
									deviceInfoDao.closeDb();
								}
							}

							// Status 1 with a MAC from onSubDevice ends configuration: it stops
							// sending and polling, shows a confirm dialog whose confirm button
							// closes the activity, and sets result 119 with the lower-case MAC as
							// deviceMac.
							if (deviceMacing != null) {
								final Dialog dialog = new Dialog(UdpClientActivity.this, R.style.Dialog);
								dialog.setContentView(R.layout.window_confirm);
								dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								dialog.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										finish();
									}
								});
								dialog.show();

								IsStart = false;
								is_finished = 1;
								start.setText("开始配置");
								start.setEnabled(true);
								stop.setEnabled(false);
								Intent intent = new Intent();
								intent.putExtra("deviceMac", deviceMacing);
								setResult(119, intent);
							}
							break;
						case 3:
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(3);
									device1.setGDevice(device);
									device1.setPwd(device.getDevicePswd());
									DeviceInfoDao	deviceInfoDao = new DeviceInfoDao(UdpClientActivity.this);
									deviceInfoDao.updateData(device1);
									deviceInfoDao.closeDb();
								}
							}
							handler.sendEmptyMessageDelayed(1,3000);
							break;
						case 4:
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(4);
									device1.setGDevice(device);
									device1.setPwd(device.getDevicePswd());
									DeviceInfoDao	deviceInfoDao = new DeviceInfoDao(UdpClientActivity.this);
									deviceInfoDao.updateData(device1);
									deviceInfoDao.closeDb();
								}
							}
							handler.sendEmptyMessageDelayed(1,3000);
							break;
						case -2:
							for (DeviceInfoCache device1 : deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(2);
									device1.setGDevice(device);
								}
							}
							Toast.makeText(UdpClientActivity.this, device.getMacAdress() + getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessageDelayed(1,3000);
							break;
						case -1: {
							DeviceInfoDao deviceInfoDao = new DeviceInfoDao(UdpClientActivity.this);
							for (DeviceInfoCache device1: deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(2);// 设备离线
									device1.setGDevice(device);
									device1.setPwd("");
									deviceInfoDao.updateData(device1);
								}
							}
							deviceInfoDao.closeDb();
							handler.sendEmptyMessageDelayed(1,3000);

							break;
						}
						case 5: {
							DeviceInfoDao deviceInfoDao = new DeviceInfoDao(UdpClientActivity.this);
							for (DeviceInfoCache device1: deviceList) {
								if (device1.getMac().equalsIgnoreCase(device.getMacAdress())){
									device1.setOnLine(2);// 设备离线
									device1.setGDevice(device);
									device1.setPwd("");
									deviceInfoDao.updateData(device1);
								}
							}
							deviceInfoDao.closeDb();
							handler.sendEmptyMessageDelayed(1,3000);

							break;
						}
						default:
							break;
					}
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * Answers the gotoSubDevice calls made by Start and by handler's what 0.
	 */
	SubDeviceListener subDeviceListener = new SubDeviceListener() {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSubDevice(final String macAddress, int status, int bindType) throws RemoteException {

			// Status 1 records the MAC in lower case, makes it the only cache entry and queues the first
			// state query in 30 s. Any other status retries the lookup after 1 s, except bindType
			// 119, which ends configuration.
			if (status == 1) {
				deviceMacing = macAddress.toLowerCase();
				deviceList.clear();
				deviceList.add(new DeviceInfoCache("", getResources().getString(R.string.device), "888888", macAddress, "TYPE_DEFAULT"));
				handler.sendEmptyMessageDelayed(1, 30000);
			} else {
				if (bindType == -2) {
					handler.sendEmptyMessageDelayed(0, 1000);
				} else if (bindType == 119) {
					IsStart = false;
					is_finished = 1;
					start.setText("开始配置");
					start.setEnabled(true);
					stop.setEnabled(false);
					Toast.makeText(UdpClientActivity.this, "设备不存在", Toast.LENGTH_SHORT).show();
				}else {
					handler.sendEmptyMessageDelayed(0, 1000);
				}
			}

		}
	};

	/**
	 * Main-thread handler that drives the polling: what 0 repeats the sub-device lookup and what 1
	 * queries the state of deviceList's first entry, each only while IsStart is true. onDestroy
	 * removes its pending messages.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case 0:// S查询网关下子设备MAC
					if (IsStart) {
						GlinkAgent.getInstance().gotoSubDevice(mac_address, subDeviceListener);
					}

					break;
				case 1:// 根据设备mac查询当前状态
					if (IsStart) {
						List<GDevice> list = new ArrayList<>();
						GDevice dev = new GDevice();
						// Only the first cached device is queried, so deviceList must be
						// non-empty. Each status-1 onSubDevice call replaces the entry.
						dev.setMacAdress(deviceList.get(0).getMac());
						dev.setDevicePswd(deviceList.get(0).getPwd());
						list.add(dev);


						if (list.size() > 0) {
							GlinkAgent.getInstance().queryDeviceState(list, onQueryDeviceStateListener);
						}
					}
					break;

			}
		}
	};
}
