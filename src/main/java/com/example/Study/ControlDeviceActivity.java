/*
 * Loads the command listeners saved for the MAC of the device in the "device" extra into the
 * static CmdListenerList. It then attaches a CmdListenerAdapter that is given only the context.
 * The delete view just closes the screen.
 */
package com.example.Study;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.example.Study.adapter.CmdListenerAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.data.CmdListenerInfoCache;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKdoorlock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the command listeners of the device passed in the "device" extra.
 */
public class ControlDeviceActivity extends BaseActivity {
    /**
     * This list is public and static, so it outlives the screen, and each onCreate replaces it
     * with a fresh query result.
     */
    public static List<CmdListenerInfoCache> CmdListenerList = new ArrayList<CmdListenerInfoCache>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_device);
        DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        CmdListenerInfoDao dao = new CmdListenerInfoDao(this);
        // The list is filled before the adapter is set, so it is ready when rows are first
        // requested. An unknown MAC gives an empty list, not null.
        CmdListenerList = dao.queryByMac(device.getMac());
        // The rows are already copied into objects, so the database can be closed right away.
        dao.closeDb();
        ((ListView) findViewById(R.id.lvCmdListener)).setAdapter(new CmdListenerAdapter(this));
        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
