/*
 * Collects two device MACs and asks GlinkAgent to bind or unbind them as a pair. Each MAC field
 * can be typed, or filled by a CaptureActivity scan; MacNumber records which field the scan result
 * fills. The bind and unbind buttons run the same checks and differ only in the boolean passed to
 * deviceRelationBind. The shared listener closes the loading dialog and shows one of two result
 * toasts.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.service.GlinkAgent;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKdoorlock.R;

public class ModeBindActivity extends BaseActivity
{
    private EditText m_edMacOne, m_edMacTwo;
    private String MacOne, MacTwo;
    /**
     * Set to 1 or 2 just before a scan starts and read in onActivityResult. Any value other than 1
     * sends the result to the second field.
     */
    private int MacNumber = 1;

    /**
     * Shown after a bind or unbind request is sent, and dismissed only from the listener callback.
     */
    private LoadingDialog loading = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modebind);

        loading = new LoadingDialog(this, R.style.LoadingDialogStyle);

        m_edMacOne = (EditText) findViewById(R.id.edMacOne);
        m_edMacTwo = (EditText) findViewById(R.id.edMacTwo);

        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.imgRightOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacNumber = 1;
                Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
                intent.putExtra("IS_Bind", true);
                // Both scan buttons use request code 100, and onActivityResult does not check it.
                // The target field is told apart only by MacNumber.
                startActivityForResult(intent, 100);
            }
        });

        findViewById(R.id.imgRightTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacNumber = 2;
                Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
                intent.putExtra("IS_Bind", true);
                startActivityForResult(intent, 100);
            }
        });

        findViewById(R.id.btnBindModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacOne = m_edMacOne.getText().toString();
                MacTwo = m_edMacTwo.getText().toString();
                // Both fields must be non-empty, or the edit_devicemac toast appears. The equality
                // test is case-sensitive, so "ab" and "AB" count as different MACs.
                if (MacOne != null && MacTwo != null && !MacOne.equals("") && !MacTwo.equals("")) {
                    if (MacOne.equals(MacTwo)) {
                        Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.two_bind_model), Toast.LENGTH_SHORT).show();
                    }else {
                        // true asks for a bind; the unbind button passes false to the same call.
                        GlinkAgent.getInstance().deviceRelationBind(MacOne, MacTwo, true, listener);
                        loading.show();
                    }
                } else {
                    Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnUnBindModel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacOne = m_edMacOne.getText().toString();
                MacTwo = m_edMacTwo.getText().toString();
                if (MacOne != null && MacTwo != null && !MacOne.equals("") && !MacTwo.equals("")) {
                    if (MacOne.equals(MacTwo)) {
                        Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.two_bind_model), Toast.LENGTH_SHORT).show();
                    }else {
                        GlinkAgent.getInstance().deviceRelationBind(MacOne, MacTwo, false, listener);
                        loading.show();
                    }
                } else {
                    Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan result must hold at least three "&"-separated parts, and only the first is
        // used. For example, "ab12cd&x&y" puts "AB12CD" in the chosen field, while "ab12cd&x" is
        // ignored.
        if (data != null && data.getStringExtra("result") != null) {
            String[] results = data.getStringExtra("result").split("&");
            if (results.length < 3) {
                return;
            }
            String Mac = results[0];
            String upperMac = Mac.toUpperCase();
            if (MacNumber == 1) {
                m_edMacOne.setText(upperMac);
            } else {
                m_edMacTwo.setText(upperMac);
            }
        }

    }

    /**
     * Handles the reply for both bind and unbind. Status -2 shows control_error, and every other
     * status shows control_ok.
     */
    DeviceRelationBindListener listener = new DeviceRelationBindListener() {
        @Override
        public void onDeviceRelationBind(int status, String message) throws RemoteException {
            loading.dismiss();
            if (status == -2) {
                Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.control_error), Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.control_ok), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

}
