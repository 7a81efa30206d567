/*
 * Shows the locally stored door-lock devices in a list, keeps each device's online state current
 * through GlinkAgent callbacks and local broadcasts, and lets the user add, rename, share, unbind
 * or open a device. The startup chain runs like this: an INIT_SERVER_RESULT broadcast calls
 * getUserID, which registers or logs in and then starts the TCP connection. A later
 * SOCKET_ON_CONNECTED broadcast reaches mHandler, which loads devices with initData and requests
 * the server's bound list through handler message 666. deviceList is the shared state: callbacks,
 * dialogs and broadcasts edit its entries in place and then push it to deviceAdapter with
 * updateList. Each entry's onLine code decides what a tap does: -1 while a request is pending, and
 * other codes from query replies, subscription results and broadcasts.
 */
package com.example.Study;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.baozi.Zxing.camera.ShareDeviceActivity;
import com.example.Study.adapter.DeviceAdapter;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.http.HttpUtl;
import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.service.GlinkTcpService;
import com.example.Study.view.AreaAddWindow;
import com.example.Study.view.ExitAlertDialog;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKdoorlock.R;
import com.example.smartlink_android.helper.FindDeviceInfohlk2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity {

	/**
	 * Drop-down menu under the scan button, built once by initPopupWindow and reused on later
	 * taps.
	 */
	private PopupWindow mPopupWindow;
	private TextView m_tvSaoM;
	private ImageView m_tvMenu;
	private TextView  m_imgEdit;
	private ListView m_lvDevice;
	private RelativeLayout m_llParent;
	private DeviceAdapter deviceAdapter;
	/**
	 * Backs the adapter. initData swaps in a freshly queried list, while every other path edits
	 * this list in place and then calls updateList.
	 */
	private List<DeviceInfoCache> deviceList = new ArrayList<DeviceInfoCache>();
	/**
	 * Set on long-press. Rename, share, delete and the unbind callback all act on this device, so
	 * it must be assigned before the long-press menu is shown.
	 */
	private DeviceInfoCache selectDevice = null;
	private PopupWindow m_popupWindowLong;
	private View popupWindowViewLong;
	/**
	 * Message codes for mHandler. The broadcast receiver posts these two codes when the matching
	 * socket action arrives.
	 */
	protected static final int  SOCKET_ON_CONNECTED         = 0;
	protected static final int  SOCKET_ON_COLSED            = 1;
	protected static final int UPDATEUI=98;
	private TelephonyManager tm = null;
	private String strUser;
	/**
	 * Sends one LAN search command each time findRunnable runs; found devices come back to handler
	 * as message -123654.
	 */
	private FindDeviceInfohlk2 findDevice = new FindDeviceInfohlk2();
	private LoadingDialog loading = null;
	/**
	 * Stops a second hidden add-to-server dialog from opening while one is showing. It is reset
	 * only by that dialog's confirm or cancel callback.
	 */
	private boolean isShowAddDeviceDialog = false;
	/**
	 * Attached to the four edge views around the full-screen long-press menu, so a tap outside the
	 * menu items closes it.
	 */
	private View.OnClickListener  hidePop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(m_popupWindowLong!=null&&m_popupWindowLong.isShowing()){
				m_popupWindowLong.dismiss();
			}

		}
	};
	/**
	 * Rejects an empty name with a toast. Otherwise it writes the new name to the selected
	 * device's database row and copies it onto every list entry with the same MAC, so the row
	 * shows the new name even if the list holds a different object for that device.
	 */
	private android.view.View.OnClickListener reName= new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			AreaAddWindow areaAddDialog = new AreaAddWindow(DeviceListActivity.this, R.style.Dialogstyle, getResources().getString(R.string.rename), new AreaAddWindow.PeriodListener() {
				@Override
				public void refreshListener(String newName, boolean flag) {
					if (newName.equals("")) {
						Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.name_not_null), Toast.LENGTH_SHORT).show();
					}else {
						selectDevice.setName(newName);
						DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						deviceInfoDao.updateData(selectDevice);
						deviceInfoDao.closeDb();
						for (DeviceInfoCache deviceInfoCache : deviceList) {
							if (deviceInfoCache.getMac().equals(selectDevice.getMac())) {
								deviceInfoCache.setName(newName);
							}
						}
						deviceAdapter.updateList(deviceList);
					}
				}

				@Override
				public void cancelListener() {

				}
			},selectDevice.getName(),false );
			areaAddDialog.show();

		}
	};
	/**
	 * Passes the selected device to ShareDeviceActivity under the extra key "DEVICE".
	 */
	private View.OnClickListener shareDevice = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			Intent intent = new Intent(DeviceListActivity.this, ShareDeviceActivity.class);
			intent.putExtra("DEVICE",selectDevice);
			startActivity(intent);
		}
	};

	/**
	 * Only the positive button asks the server to unbind. The local list and database are changed
	 * later, in unBindDeviceListener, and only on success.
	 */
	private View.OnClickListener deleteDevice = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_popupWindowLong.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
			builder.setMessage(getResources().getString(R.string.delete_device));
			builder.setTitle(getResources().getString(R.string.xitong));
			builder.setPositiveButton(getResources().getString(R.string.queding),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlinkAgent.getInstance().unBindDevice(selectDevice.getMac(),unBindDeviceListener);
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
			builder.show();
		}
	};
	private GlinkTcpService controlService = null;
	/**
	 * On result 1, deletes the selected device's row and removes list entries whose MAC equals the
	 * returned mac (exact, case-sensitive match). Any other code shows a toast and leaves the list
	 * unchanged.
	 */
	private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {
		@Override
		public void onUnBindDevice(String mac, int resultCode) throws RemoteException {
			if(resultCode==1){
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				deviceInfoDao.deleteData(selectDevice);
				deviceInfoDao.closeDb();
				for (int i=0;i<deviceList.size();i++){
					if(deviceList.get(i).getMac().equals(mac)){
						deviceList.remove(i);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else{
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};
	/**
	 * onServiceConnected only logs and does not keep the binder; disconnect clears controlService.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("socket通信", "服务绑定成功！");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			controlService = null;
		}
	};
	/**
	 * Opens UdpClientActivity with request code 0x77; onActivityResult reads the chosen device
	 * from its "deviceMac" extra.
	 */
	private View.OnClickListener RefreshState = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DeviceListActivity.this, UdpClientActivity.class);
			startActivityForResult(intent, 0X77);

		}
	};

	/**
	 * A tap branches on onLine. 1 opens ShowDemoActivity. 2 or 3 re-queries that one device's
	 * state using its stored password. 4 or 0 retries the subscription with gotoSubDevice. Any
	 * other value, including the pending -1, does nothing.
	 */
	AdapterView.OnItemClickListener deviceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DeviceInfoCache deviceCache = deviceList.get(position);
			if(deviceCache.getOnLine()==1){
				Intent intent = new Intent(DeviceListActivity.this, ShowDemoActivity.class);
				intent.putExtra("device",deviceCache);
				startActivity(intent);
			}else if(deviceCache.getOnLine()==2||deviceCache.getOnLine()==3){
				// Setting -1 before sending shows the pending state right away, and it makes
				// further taps no-ops until a reply sets a new code.
				deviceCache.setOnLine(-1);
				deviceAdapter.updateList(deviceList);
				List<GDevice> tempList = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(deviceCache.getMac());
				gDevice.setDevicePswd(deviceCache.getPwd());
				tempList.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(tempList,onQueryDeviceStateListener);
			}else if(deviceCache.getOnLine()==4||deviceCache.getOnLine()==0){
				deviceCache.setOnLine(-1);
				deviceAdapter.updateList(deviceList);
				GlinkAgent.getInstance().gotoSubDevice(deviceCache.getMac(),subDeviceListener);
			}
		}
	};
	View.OnClickListener AddListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addDeviceDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		m_tvSaoM = (TextView) findViewById(R.id.tvDelete);
		m_tvMenu = (ImageView) findViewById(R.id.img_top_right_Add);
		m_imgEdit= (TextView) findViewById(R.id.img_top_right_edit);
		m_lvDevice = (ListView) findViewById(R.id.lvDevice);
		m_llParent = (RelativeLayout) findViewById(R.id.llParent);
		m_tvSaoM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopupWindow();
				mPopupWindow.showAsDropDown(v, -300, 0);
			}
		});
		// The first adapter wraps the empty starting list; initData and the bind-list callback
		// later replace it with new adapters.
		deviceAdapter = new DeviceAdapter(deviceList, this);
		m_lvDevice.setAdapter(deviceAdapter);
		m_tvMenu.setOnClickListener(AddListener);
		m_imgEdit.setOnClickListener(RefreshState);
		m_lvDevice.setOnItemClickListener(deviceListener);
		// Paired with unregisterReceiver in onDestroy.
		reciverBand();
		m_lvDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectDevice = deviceList.get(position);
				showEditDevice();
				return true;
			}
		});
		findViewById(R.id.tvTitleName).setOnClickListener(new View.OnClickListener() {
			// Keeps the times of the last five taps. Each tap shifts the array left and appends
			// the current uptime. Five taps at 10000, 10500, 11000, 11500 and 12000 ms give
			// mHits[0]=10000 ≥ 12000-3000, so the dialog opens; if the first tap had been at 8000,
			// 8000 < 9000 and nothing happens.
			long[] mHits = new long[COUNTS];
			static final int COUNTS = 5;// 点击次数
			static final long DURATION = 3 * 1000;// 规定有效时间
			@Override
			public void onClick(View v) {
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();// 把从开机启动到现在的毫秒数（uptimeMillis）放入到数组中
				if (mHits[0] >= SystemClock.uptimeMillis() - DURATION) {
						Log.e("DeviceListActivity","您已在["+DURATION+"]ms内连续点击【"+mHits.length+"】次了！！！");
						if (!isShowAddDeviceDialog) {
							addDeviceToServerDialog();
						}
				}
			}
		});
		// Initialises the GlinkAgent singleton that every later getInstance call in this class
		// relies on, then registers the application as its listener.
		GlinkAgent.init(this);
		GlinkAgent.getInstance().addXlinkListener(BaseApplication.getInstance());

	}
	/**
	 * A hidden admin action. It accepts only a 12-character MAC, lowercases it and sends it to the
	 * server through HttpUtl. The result is only shown as a toast; nothing is added to the local
	 * list or database.
	 */
	public void addDeviceToServerDialog(){
		isShowAddDeviceDialog = true;
		AreaAddWindow areaAddDialog = new AreaAddWindow(this, R.style.Dialogstyle, "添加设备到后台", new AreaAddWindow.PeriodListener() {
			@Override
			public void refreshListener(String mac, boolean flag) {
				isShowAddDeviceDialog = false;
				if (mac.length()!=12) {
					Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
				}else {
					mac = mac.toLowerCase();
					HttpUtl httpUtl = new HttpUtl();
					httpUtl.addDeviceToServer(mac, new AddDeviceServerListener() {
						@Override
						public void onAddDevice(String mac, int resultCode, String resultStr) throws RemoteException {
							Toast.makeText(DeviceListActivity.this, "添加设备：" + mac + "，" + resultStr, Toast.LENGTH_SHORT).show();
						}

						@Override
						public IBinder asBinder() {
							return null;
						}
					});
				}
			}

			@Override
			public void cancelListener() {
				isShowAddDeviceDialog = false;
			}
		},"",false);
		// Not cancelable, so the flag above is reset only through the listener's confirm or cancel
		// path.
		areaAddDialog.setCancelable(false);
		areaAddDialog.show();
	}
	/**
	 * Inflates and wires the menu view once and creates the full-screen PopupWindow once; later
	 * calls only show it centred over m_llParent.
	 */
	private void showEditDevice() {
		if(popupWindowViewLong==null){
			popupWindowViewLong = LayoutInflater.from(DeviceListActivity.this).inflate(R.layout.popupwindo_device_long, null);
			popupWindowViewLong.findViewById(R.id.vLeft).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vRight).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vTop).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.vBottom).setOnClickListener(hidePop);
			popupWindowViewLong.findViewById(R.id.tvReName).setOnClickListener(reName);
			popupWindowViewLong.findViewById(R.id.tvShare).setOnClickListener(shareDevice);
			popupWindowViewLong.findViewById(R.id.tvDelete).setOnClickListener(deleteDevice);
		}
		if(m_popupWindowLong==null) {
			m_popupWindowLong = new PopupWindow(popupWindowViewLong, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		m_popupWindowLong.setFocusable(true);
		m_popupWindowLong.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}
	/**
	 * Listens for the app's own socket, search, password and status actions. Android 13 added the
	 * receiver flag argument, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
	 */
	private void reciverBand() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_ON_CONNECTED");
		intentFilter.addAction("SOCKET_ON_COLSED");
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		intentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		intentFilter.addAction("UPDATE_PWD");
		intentFilter.addAction("DEVICE_STATUS");
		intentFilter.addAction("INIT_SERVER_RESULT");
		intentFilter.addAction("BACK_SEARCH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}
	/**
	 * Reloads every stored device and queries all of their states in one batch. The adapter is
	 * first replaced with an empty list and only refilled through updateList when at least one
	 * device exists, so an empty database leaves the list blank. For example, three stored devices
	 * produce one queryDeviceState call with three GDevice entries, each shown as pending (-1).
	 */
	private void initData() {
		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(this);
		deviceList = deviceInfoDao.queryAllDevice();
		deviceInfoDao.closeDb();

		for(int i=0;i<deviceList.size();i++){
			// Marking every device 2 makes the next loop pick up each one for the query.
			deviceList.get(i).setOnLine(2);
		}
		List<DeviceInfoCache> tmpList = new ArrayList<DeviceInfoCache>();
		deviceAdapter = new DeviceAdapter(tmpList, this);
		m_lvDevice.setAdapter(deviceAdapter);
		List<GDevice> tempList = new ArrayList<GDevice>();
		for (DeviceInfoCache device : deviceList) {
			if(device.getOnLine() == 2){
				device.setOnLine(-1);
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(device.getMac());
				gDevice.setDevicePswd(device.getPwd());
				tempList.add(gDevice);
			}
		}
		if(tempList.size()>0){
			GlinkAgent.getInstance().queryDeviceState(tempList,onQueryDeviceStateListener);
			deviceAdapter.updateList(deviceList);
		}

	}

	/**
	 * Requires a 12-character MAC, lowercases it and checks the list case-insensitively for a
	 * duplicate. A new device is stored with the default name, the fixed default password and type
	 * TYPE_DEFAULT, shown as pending, and subscribed with gotoSubDevice; subDeviceListener handles
	 * the reply.
	 */
	public void addDeviceDialog() {
		AreaAddWindow areaAddDialog = new AreaAddWindow(this, R.style.Dialog, getResources().getString(R.string.edit_devicemac), new AreaAddWindow.PeriodListener() {
			@Override
			public void refreshListener(String mac, boolean flag) {
				if (mac.length()!=12) {
					Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
				}else {
					mac = mac.toLowerCase();
					boolean isDeviceExit = false;
					for (DeviceInfoCache deviceCache : deviceList) {
						if (deviceCache.getMac().equalsIgnoreCase(mac)) {
							isDeviceExit = true;
						}
					}
					if (isDeviceExit) {
						Toast.makeText(DeviceListActivity.this,"设备已存在",Toast.LENGTH_SHORT).show();
					} else {
						DeviceInfoCache deviceCache = new DeviceInfoCache("", getResources().getString(R.string.device), "888888", mac,"TYPE_DEFAULT");
						DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						deviceInfoDao.insertSingleData(deviceCache);
						deviceInfoDao.closeDb();
						deviceCache.setOnLine(-1);
						deviceList.add(deviceCache);
						deviceAdapter.updateList(deviceList);
						GlinkAgent.getInstance().gotoSubDevice(deviceCache.getMac(),subDeviceListener);
					}
				}
			}
			@Override
			public void cancelListener() {

			}}, "cae494a7a21e");
		// Replaces the dialog content with areaadd_dialog. Because the dialog is not cancelable,
		// back and outside taps do not close it, but bt_dismiss does.
		areaAddDialog.setContentView(R.layout.areaadd_dialog);
		final EditText editTextname = (EditText) areaAddDialog.findViewById(R.id.et_mac);
		final Button buttonOK = (Button) areaAddDialog.findViewById(R.id.bt_confirm);
		final Button buttonCancel = (Button) areaAddDialog.findViewById(R.id.bt_dismiss);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				areaAddDialog.dismiss();
			}
		});
		areaAddDialog.setCancelable(false);
		areaAddDialog.show();
	}

	/**
	 * Builds the menu once. An inflated view that has not been laid out reports width and height
	 * 0, so setWindowLayoutMode(WRAP_CONTENT) is what sizes the window.
	 */
	private void initPopupWindow()
	{

		if (mPopupWindow == null)
		{

			View content = LayoutInflater.from(this).inflate(R.layout.config_popup, null);

			mPopupWindow = new PopupWindow(content, content.getWidth(), content.getHeight());

			View tvModeOne = content.findViewById(R.id.tvModeOne);
			View tvModeTwo = content.findViewById(R.id.tvModeTwo);
			View tvModeThree = content.findViewById(R.id.tvModeThree);

			View tvModelBind = content.findViewById(R.id.tvModeBind);

			tvModeOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the QR scanner with request code 0x64; its result takes the non-0x77
					// branch of onActivityResult.
					Intent i = new Intent(DeviceListActivity.this, CaptureActivity.class);
					startActivityForResult(i, 0x64);
					mPopupWindow.dismiss();
				}
			});


			tvModeTwo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(DeviceListActivity.this, SmartLinkActivity.class));
					mPopupWindow.dismiss();
				}
			});
			tvModeThree.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(DeviceListActivity.this, AboutUsActivity.class));
					mPopupWindow.dismiss();
				}
			});
			tvModelBind.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(DeviceListActivity.this, ModeBindActivity.class));
					mPopupWindow.dismiss();
				}
			});

			mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);

			// A non-null background lets outside touches and the back key dismiss the popup on
			// older Android versions.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			mPopupWindow.setTouchable(true);

		}
	}


	/**
	 * Consumes only the back key's down event and shows the exit confirmation instead of finishing
	 * directly; all other events pass through.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			exitAlert();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Confirming stops the TCP connection before finishing the activity.
	 */
	private void exitAlert(){
		ExitAlertDialog.Builder builder = new ExitAlertDialog.Builder(DeviceListActivity.this);
		builder.setMessage(getResources().getString(R.string.exit_app));
		builder.setTitle(getResources().getString(R.string.xitong));
		builder.setPositiveButton(getResources().getString(R.string.queding),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GlinkAgent.getInstance().stopTcpConnect();
						finish();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.quxiao), new android.content.DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,	int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Branches on the request code only: 0x77 with data is a device picked in UdpClientActivity,
	 * and any other request with data is treated as a scan result. The result code is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==0X77&&data!=null){
			String macAdress = data.getStringExtra("deviceMac");
			DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
			// For a known device, each matching list entry's row is deleted and reinserted, which
			// rewrites the database with the in-memory values. For an unknown device, a default
			// entry is stored, shown as pending and subscribed.
			if (deviceInfoDao.isDeviceExist(macAdress)) {
				for(int j=0;j<deviceList.size();j++){
					if (deviceList.get(j).getMac().equalsIgnoreCase(macAdress)) {
						deviceInfoDao.deleteData(deviceList.get(j));
						deviceInfoDao.insertSingleData(deviceList.get(j));

					}
				}
				deviceInfoDao.closeDb();
			} else {
				DeviceInfoCache deviceCache = new DeviceInfoCache("", getResources().getString(R.string.device), "888888", macAdress,"TYPE_DEFAULT");
				deviceCache.setOnLine(-1);
				GlinkAgent.getInstance().gotoSubDevice(deviceCache.getMac(),subDeviceListener);
				deviceInfoDao.insertSingleData(deviceCache);
				deviceInfoDao.closeDb();
				deviceCache.setOnLine(-1);
				deviceList.add(deviceCache);
				deviceAdapter.updateList(deviceList);
				GlinkAgent.getInstance().gotoSubDevice(deviceCache.getMac(),subDeviceListener);
			}
			return;
		}
		else if(data!=null) {
			// Expects text of the form "HLK-LC01&<mac>". For example, "HLK-LC01&AABBCCDDEEFF"
			// splits into two fields, and the second becomes "aabbccddeeff". The second field is
			// used as the MAC as it is, without a length check.
			String scanResult= data.getStringExtra("result");
			String str[]=scanResult.split("&");
			if(str.length < 2 || !str[0].equals("HLK-LC01")) {
				Toast.makeText(DeviceListActivity.this, "请扫描有效二维码", Toast.LENGTH_SHORT).show();
				return;
			}
			String strmac = str[1];
			strmac= strmac.toLowerCase();

			DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
			// A device already in the database only gets a toast; nothing is re-added or
			// re-subscribed.
			if (deviceInfoDao.isDeviceExist(strmac)) {
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.device_haved), Toast.LENGTH_SHORT).show();
				deviceInfoDao.closeDb();
			} else {
				DeviceInfoCache deviceCache = new DeviceInfoCache("", getResources().getString(R.string.device), "888888", strmac,"TYPE_DEFAULT");
				deviceInfoDao.insertSingleData(deviceCache);
				deviceInfoDao.closeDb();
				deviceCache.setOnLine(-1);
				deviceList.add(deviceCache);
				deviceAdapter.updateList(deviceList);
				GlinkAgent.getInstance().gotoSubDevice(deviceCache.getMac(),subDeviceListener);
			}
		}
	}

	 //初始化后返回结果
	private void getUserID(){
			loading.show();
			SharedPreferences settings = getSharedPreferences("MySmartHome",
					Context.MODE_PRIVATE);
			strUser = settings.getString("SharedPreferencesUser", "");
			if (strUser.equals("")) {
				tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				try {
					// getDeviceId throws SecurityException without phone-state permission. That
					// case and a null id both fall back to ANDROID_ID.
					strUser       = tm.getDeviceId();
				} catch (SecurityException e) {
					strUser = null;
				}
				if (strUser == null) {
					strUser = Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID);
				}
				strUser = strUser.substring(strUser.length() - 8) + "@LC01.com";
				startRegisterUser(strUser, "888888");
			} else {
				startLogin(strUser, "888888");
			}
		}
	//注册
	private void startRegisterUser(final String strUser, final String pwd) {
			// Registration always uses the fixed default password. A result of 1, or the server
			// reply that the user already exists, continues to login; any other reply dismisses
			// loading and shows the server text.
			GlinkAgent.getInstance().registerUser(strUser,"888888", new RegisterListener() {
				@Override
				public void onRegisterUser(MessageEntity messageEntity, int resultCode, String resultStr) throws RemoteException {
					//1表示注册成功
					if (resultCode == 1) {
						startLogin(strUser, "888888");
					}else if (resultStr.equals("用户已存在")) {
						startLogin(strUser, "888888");
					}else {
						loading.dismiss();
						Toast.makeText(DeviceListActivity.this,resultStr, Toast.LENGTH_SHORT).show();
					}

				}

				@Override
				public IBinder asBinder() {
					return null;
				}
			});
		}
	//登录
	private void startLogin(final String strUser, final String pwd) {
			// loginState 2 is the failure case. If the server says the user does not exist,
			// registration runs, and it logs in again on success. On success, the user name is
			// saved for next start, published to GlinkTcpService.strLoginUser, and the TCP
			// connection is started.
			GlinkAgent.getInstance().loginUser(strUser, pwd, new LoginListener() {
				@Override
				public void onLoginUser(MessageEntity messageEntity, int loginState, String infoStr) throws RemoteException {
					if (loginState == 2) {
						if(infoStr.equals("用户不存在")){
							startRegisterUser(strUser,pwd);
						}else{
							Log.e("", "HTTP，登录接口，访问异常：" + infoStr);
							loading.dismiss();
							Toast.makeText(DeviceListActivity.this, "HTTP，登录接口，访问异常：" + infoStr, Toast.LENGTH_SHORT).show();
						}

					} else {
						SharedPreferences.Editor editor = getSharedPreferences("MySmartHome", Context.MODE_PRIVATE).edit();
						editor.putString("SharedPreferencesUser", strUser);
						editor.commit();
						GlinkTcpService.strLoginUser = strUser;

						GlinkAgent.getInstance().startTcpConnect();
					}
				}

				@Override
				public IBinder asBinder() {
					return null;
				}
			});
		}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Starts at -1, meaning the bound list was never requested. The first SOCKET_ON_CONNECTED
	 * sends 666, raising it to 0 and sending a request. Each failed reply retries through 666,
	 * raising it to 1, 2 and then 3, each with a request; the next failure raises it to 4, which
	 * is over 3, so only a toast is shown. That makes at most four requests. Later reconnects skip
	 * the request because the count is no longer -1.
	 */
	private int HttpQueryDeviceCount=-1;
	GetBindDeviceListListener getBindDeviceListener = new GetBindDeviceListListener() {
		@Override
		public void onGetBindDeviceList(List<GDevice> list, int resultCode) throws RemoteException {
			// Result 2 schedules a retry one second later through handler message 666.
			if(resultCode==2){
				handler.sendEmptyMessageDelayed(666,1000);
			}else{
				//去除网上不存在的设备
				for(int i=0;i<deviceList.size();i++){
					boolean isDeviceStillExit = false;
					for (GDevice gDevice : list) {
						if(deviceList.get(i).getMac().equalsIgnoreCase(gDevice.getMacAdress())){
							isDeviceStillExit = true;
						}
					}
					if(!isDeviceStillExit){
						deviceList.remove(i);
						i--;
					}
				}

				//向本地添加网络上新增的设备
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				// Adds server devices not yet in the list: each is stored with default values and
				// marked 2 so the batch query below includes it.
				for (GDevice gDevice : list) {
					boolean isDeviceExit = false;
					for (DeviceInfoCache deviceCache : deviceList) {
						if(deviceCache.getMac().equalsIgnoreCase(gDevice.getMacAdress())){
							isDeviceExit = true;
						}
					}
					if (!isDeviceExit) {
						DeviceInfoCache deviceCache = new DeviceInfoCache("", getResources().getString(R.string.device), "888888", gDevice.getMacAdress(),"TYPE_DEFAULT");
						deviceInfoDao.insertSingleData(deviceCache);
						deviceCache.setOnLine(2);
						deviceList.add(deviceCache);
					}
				}
				deviceInfoDao.closeDb();

				// A new adapter is bound to the reconciled list. Every entry at 2, whether new or
				// left at 2 earlier, is then switched to pending and queried in one batch.
				deviceAdapter = new DeviceAdapter(deviceList, DeviceListActivity.this);
				m_lvDevice.setAdapter(deviceAdapter);

				List<GDevice> tempList = new ArrayList<GDevice>();
				for (DeviceInfoCache device : deviceList) {
					if(device.getOnLine() == 2){
						device.setOnLine(-1);
						GDevice gDevice = new GDevice();
						gDevice.setMacAdress(device.getMac());
						gDevice.setDevicePswd(device.getPwd());
						tempList.add(gDevice);
					}
				}
				if(tempList.size()>0){
					GlinkAgent.getInstance().queryDeviceState(tempList,onQueryDeviceStateListener);
					deviceAdapter.updateList(deviceList);
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * An overall -2 shows a toast and turns every pending -1 back to 2, so a tap can retry.
	 * Otherwise each reply item updates the entries with its MAC: -2 toasts and sets 2; -1 and 5
	 * set 2 and clear the stored password in the database; 0 sets 0; 1, 3 and 4 keep that code and
	 * save the reply's password; 2 sets 2. A status not listed, or a device with no reply item, is
	 * left as it was.
	 */
	QueryDeviceStateListener onQueryDeviceStateListener = new QueryDeviceStateListener() {
		@Override
		public void onQueryDeviceState(List<GDevice> list, int resultCode) throws RemoteException {
			//-2，系统出现异常
			if(resultCode==-2) {
				Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
				for (DeviceInfoCache device : deviceList) {
					if(device.getOnLine() == -1){
						device.setOnLine(2);
					}
				}
				deviceAdapter.updateList(deviceList);
			}else{
				for (GDevice gDevice : list) {
					Log.e("DeviceListActivity","QueryDeviceStateListener：" + gDevice.getMacAdress() + "，status：" + gDevice.getDeviceStatus());
					switch (gDevice.getDeviceStatus()){
						case -2:
							Toast.makeText(DeviceListActivity.this, gDevice.getMacAdress()+getResources().getString(R.string.intent_error),Toast.LENGTH_SHORT).show();
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(2);
									device.setGDevice(gDevice);
								}
							}
							break;
						case -1:
							DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(2);
									device.setGDevice(gDevice);
									device.setPwd("");
									deviceInfoDao.updateData(device);
								}
							}
							deviceInfoDao.closeDb();
							break;
						case 0:
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(0);
									device.setGDevice(gDevice);
								}
							}
							break;
						case 1:
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(1);
									device.setGDevice(gDevice);
									device.setPwd(gDevice.getDevicePswd());
									DeviceInfoDao deviceInfoDao1 = new DeviceInfoDao(DeviceListActivity.this);
									deviceInfoDao1.updateData(device);
									deviceInfoDao1.closeDb();
								}
							}
							break;
						case 2:
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(2);
									device.setGDevice(gDevice);
								}
							}
							break;
						case 3:
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(3);
									device.setGDevice(gDevice);
									device.setPwd(gDevice.getDevicePswd());
									DeviceInfoDao deviceInfoDao2 = new DeviceInfoDao(DeviceListActivity.this);
									deviceInfoDao2.updateData(device);
									deviceInfoDao2.closeDb();
								}
							}
							break;
						case 4:
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(4);
									device.setGDevice(gDevice);
									device.setPwd(gDevice.getDevicePswd());
									DeviceInfoDao deviceInfoDao3 = new DeviceInfoDao(DeviceListActivity.this);
									deviceInfoDao3.updateData(device);
									deviceInfoDao3.closeDb();
								}
							}
							break;
						case 5:
							DeviceInfoDao deviceInfoDao5 = new DeviceInfoDao(DeviceListActivity.this);
							for (DeviceInfoCache device : deviceList) {
								if (device.getMac().equalsIgnoreCase(gDevice.getMacAdress())) {
									device.setOnLine(2);
									device.setGDevice(gDevice);
									device.setPwd("");
									deviceInfoDao5.updateData(device);
								}
							}
							deviceInfoDao5.closeDb();
							break;
					}
				}
				deviceAdapter.updateList(deviceList);
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * Result 1 rewrites the device's row if it exists, then queries its state using the fixed
	 * default password; the query reply sets the final code and password. Any other result sets
	 * entries with that MAC to 0 when bindType is 119 and to 4 otherwise; either code makes a tap
	 * retry the subscription.
	 */
	SubDeviceListener subDeviceListener = new SubDeviceListener() {
		@Override
		public void onSubDevice(String macAddress, int resultCode, int bindType) throws RemoteException {
			if(resultCode == 1){
				macAddress = macAddress.toLowerCase();
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				if (deviceInfoDao.isDeviceExist(macAddress)) {
					for(int j=0;j<deviceList.size();j++){
						if (deviceList.get(j).getMac().equalsIgnoreCase(macAddress)) {
							deviceInfoDao.deleteData(deviceList.get(j));
							deviceInfoDao.insertSingleData(deviceList.get(j));

						}
					}
				}
				deviceInfoDao.closeDb();
				List<GDevice> tempList = new ArrayList<GDevice>();
				GDevice gDevice = new GDevice();
				gDevice.setMacAdress(macAddress);
				gDevice.setDevicePswd("888888");
				tempList.add(gDevice);
				GlinkAgent.getInstance().queryDeviceState(tempList,onQueryDeviceStateListener);
			}else{
				for (DeviceInfoCache device : deviceList) {
					if (device.getMac().equalsIgnoreCase(macAddress)) {
						if (bindType == 119) {
							device.setOnLine(0);
						} else {
							device.setOnLine(4);
						}
					}
				}
				deviceAdapter.updateList(deviceList);
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// A search hit carries the MAC in the "DEVIEC_MAC" bundle key. A MAC not yet in
				// the list is stored with defaults and given code 3, so tapping it queries its
				// state.
				case -123654:
					Bundle bundle = (Bundle)msg.obj;
					String macAdress = bundle.getString("DEVIEC_MAC").toLowerCase();
					boolean isTCPState = false;
					for (DeviceInfoCache device : deviceList) {
						if (device.getMac().equalsIgnoreCase(macAdress)) {
							isTCPState = true;
						}
					}
					if(!isTCPState){
						Toast.makeText(DeviceListActivity.this,"找到新设备："+macAdress,Toast.LENGTH_SHORT).show();
						DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
						DeviceInfoCache deviceCache = new DeviceInfoCache("", getResources().getString(R.string.device), "888888", macAdress,"TYPE_DEFAULT");
						deviceInfoDao.insertSingleData(deviceCache);
						deviceInfoDao.closeDb();
						deviceCache.setOnLine(3);
						deviceList.add(deviceCache);
						deviceAdapter.updateList(deviceList);
					}
					break;
				case FIND_STOP:

						loading.dismiss();
					    // removeCallbacks drops every pending post of findRunnable, so a single
					    // FIND_STOP ends the search even if several BACK_SEARCH broadcasts started
					    // it.
					    handler.removeCallbacks(findRunnable);

					break;
				case 666:
					//请求设备重试
					HttpQueryDeviceCount++;
					if(HttpQueryDeviceCount>3){
						Toast.makeText(DeviceListActivity.this,"设备列表获取失败，请重新打开APP！",Toast.LENGTH_SHORT).show();
					}else {
						GlinkAgent.getInstance().getBindDeviceList(getBindDeviceListener);
					}
					break;
			}
		};
	};
	/**
	 * Sends a search command and reposts itself every 500 ms until FIND_STOP, which arrives 5000
	 * ms after BACK_SEARCH, so one search sends about ten commands.
	 */
	Runnable findRunnable  = new Runnable() {
		@Override
		public void run() {
			findDevice.startFindCommand(DeviceListActivity.this,handler);
			handler.postDelayed(this,500);
		}
	};
	/**
	 * This private final int is initialised with a constant, which makes it a constant variable;
	 * that is why handler can use it as a case label.
	 */
	private final int FIND_STOP =111;
	/**
	 * SOCKET_ON_CONNECTED dismisses loading, reloads the devices and requests the bound list only
	 * the first time. SOCKET_ON_COLSED turns every online (1) entry into 2, so a tap re-queries
	 * it. Code 2 shows a JSON payload and -1 shows a network error toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what){
				case SOCKET_ON_CONNECTED:
					loading.dismiss();
					Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.lianjie_ok), Toast.LENGTH_SHORT).show();
					initData();
					if (HttpQueryDeviceCount == -1) {
						handler.sendEmptyMessage(666);
					}
					break;
					case SOCKET_ON_COLSED:
						for (DeviceInfoCache device : deviceList) {
							if(device.getOnLine() == 1){
								device.setOnLine(2);
							}
						}
						deviceAdapter.updateList(deviceList);
						break;
				case 2:
					JSONObject json=(JSONObject)msg.obj;
					Toast.makeText(DeviceListActivity.this,json.toString(),Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(DeviceListActivity.this, getResources().getString(R.string.intent_error), Toast.LENGTH_SHORT).show();
				default:
					break;
				}
		}
	};

	/**
	 * BACK_SEARCH is tested in its own if, before the else-if chain that handles the other
	 * actions. The pipe actions are received but do nothing here. UPDATE_PWD changes the password
	 * in memory only. DEVICE_STATUS sets onLine directly and uses -1 when the status extra is
	 * missing. INIT_SERVER_RESULT starts the login flow.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("BACK_SEARCH")){
				loading.show();
				loading.updateStatusText("正在搜索...");
				handler.post(findRunnable);
				handler.sendEmptyMessageDelayed(FIND_STOP,5000);
			}
			if(action.equals("SOCKET_ON_CONNECTED")){
				mHandler.sendEmptyMessage(SOCKET_ON_CONNECTED);
			} else if(action.equals("SOCKET_ON_COLSED")){
				Message msg = new Message();
				msg.what = SOCKET_ON_COLSED;
				msg.obj = intent.getStringExtra("msgStr");//获取错误信息
				mHandler.sendMessage(msg);
			} else if(action.equals("BROADCAST_RECVPIPE_STRING_WAN") ||
					action.equals("BROADCAST_RECVPIPE_STRING_LAN") ||
					action.equals("BROADCAST_RECVPIPE_BYTE_WAN") ||
					action.equals("BROADCAST_RECVPIPE_BYTE_LAN")){

			} else if(action.equals("UPDATE_PWD")){
				String macAdress = intent.getStringExtra("DEVICE_MAC");
				String pwd = intent.getStringExtra("DEVICE_PWD");
				for (DeviceInfoCache device : deviceList) {
					if(device.getMac().equalsIgnoreCase(macAdress)){
						device.setPwd(pwd);
					}
				}
				deviceAdapter.updateList(deviceList);
			} else if(action.equals("DEVICE_STATUS")){
				String macAdress = intent.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS",-1);
				for (DeviceInfoCache device : deviceList) {
					if(device.getMac().equalsIgnoreCase(macAdress)){
						device.setOnLine(status);
					}
				}
				deviceAdapter.updateList(deviceList);
			} else if (action.equals("INIT_SERVER_RESULT")){
				getUserID();
			}
		}};

}
