/*
 * Runs a repeated door-lock command test against one device. A background thread posts message 0
 * to a main-thread Handler about every 10 seconds. Each handled message raises the sent counter,
 * sends one fixed pipe command through GlinkAgent and adds a timestamped row to the RecyclerView
 * log. Sending stops once the counter reaches the count passed in the Intent, and the volatile
 * IsStop flag, switched by the pause button, stops the posting. The reset button zeroes the
 * counter and clears the log, so a finished run can send again.
 */
package com.example.Study;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.adapter.TestAdapter;
import com.example.Study.bean.Testbean;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.service.GlinkAgent;
import com.example.gicisky.HLKdoorlock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TestDevice extends BaseActivity implements View.OnClickListener {


    private TextView tv_NowCount, tv_Count;
    private RecyclerView rlv_test;
    private TestAdapter adapter;
    private ImageView iv_top;
    private Button btn_stop, btn_reset;
    private DeviceInfoCache nowDevice;
    /**
     * Number of commands sent in this run; only the Handler raises it, and the reset button sets
     * it back to 0.
     */
    private int NowCount = 0;
    /**
     * Target number of sends, from the Intent extra "count". When the extra is missing it is 0, so
     * the Handler returns on the first tick and nothing is sent.
     */
    private int count;
    private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views; the
     * worker thread only posts to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Equality check: with count 5, ticks 1 to 5 each send and raise NowCount to 5,
                // and every later tick returns here without sending.
                if (NowCount == count)
                    return;
                NowCount++;
                tv_NowCount.setText(NowCount + "");
                // Each tick sends the same fixed payload, addressed with the current device's MAC.
                MessageEntity message = new MessageEntity("0000000000A1600102", "000000", nowDevice.getMac());
                GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), message, sendPipeListener);
                adapter.addItem(new Testbean(sf.format(new Date()), "发送了打开门锁指令"));
                // Keeps the newest log row in view.
                rlv_test.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    };
    /**
     * Written by onClick on the main thread and read by the worker loop; volatile lets the worker
     * see a pause without other synchronization.
     */
    private volatile boolean IsStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicetest_activity);
        // Keeps the screen on, as the toast below asks, because the loop runs only while this
        // activity is not destroyed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toast.makeText(this, "测试期间请不要关闭屏幕，以免测试失败", Toast.LENGTH_SHORT).show();
        nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
        count = getIntent().getIntExtra("count", 0);
        initUI();
        LinearLayoutManager manager = new LinearLayoutManager(TestDevice.this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rlv_test.setLayoutManager(manager);
        adapter = new TestAdapter(new ArrayList<Testbean>());
        rlv_test.setAdapter(adapter);

        rlv_test.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (manager != null) {
                    if (manager.findFirstVisibleItemPosition() > 0) {
                        iv_top.setVisibility(View.VISIBLE);
                    } else {
                        iv_top.setVisibility(View.GONE);
                    }
                }
            }
        });


        // Triggers a send every 10 seconds while the test is not paused, until the screen is destroyed
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    if (!IsStop) {
                        handler.sendEmptyMessage(0);
                        try {
                            // The 10-second gap between sends; an interrupt is only logged and the
                            // loop goes on.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Reports each send result as a toast: errorCode 0 shows success, and any other code shows
     * failure.
     */
    private SendPipeListener sendPipeListener = new SendPipeListener() {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onSendLocalPipeData(MessageEntity msg, int errorCode,
                                        String errorMessage) throws RemoteException {
            String result = "";
            if (errorCode == 0) {
                result = "成功";
            } else {
                result = "失败";
            }
            Toast.makeText(TestDevice.this, result,
                    Toast.LENGTH_SHORT).show();
        }
    };


    private void initUI() {
        tv_Count = (TextView) findViewById(R.id.Count);
        tv_NowCount = (TextView) findViewById(R.id.NowCount);
        rlv_test = (RecyclerView) findViewById(R.id.rlv_test);
        iv_top = (ImageView) findViewById(R.id.iv_top);
        btn_stop = (Button) findViewById(R.id.Btn_stop);
        btn_reset = (Button) findViewById(R.id.Btn_reset);

        tv_Count.setText(count + "");
        iv_top.setOnClickListener(this);
        btn_stop.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        // The tag holds the pause state. false means running, which matches IsStop starting as
        // false.
        btn_stop.setTag(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_top:
                rlv_test.smoothScrollToPosition(0);
                break;
            case R.id.Btn_stop:
                // Tag true means paused, so this branch resumes and the other branch pauses. Text
                // and tag change together, so the next click takes the other branch.
                if ((boolean) btn_stop.getTag() == true) {
                    IsStop = false;
                    btn_stop.setText("暂停");
                    btn_stop.setTag(false);
                    Toast.makeText(TestDevice.this, "测试已经开始！如果没有立即发送，请耐心等待！", Toast.LENGTH_SHORT).show();
                } else {
                    IsStop = true;
                    btn_stop.setText("开始");
                    btn_stop.setTag(true);
                }
                break;
            case R.id.Btn_reset:
                // Only the counter and the log are reset, not IsStop. A run that reached count
                // starts sending again on the next tick if it is not paused.
                NowCount = 0;
                tv_NowCount.setText(NowCount + "");
                adapter.removeAll();
                break;
            default:
                break;
        }
    }

}
