/*
 * Shows a live room's name, teacher and introduction from intent extras. The leave button only
 * asks the conference SDK to exit; the page closes when a local leave_v2_live broadcast arrives,
 * which the receiver turns into finish.
 */
package net.ralrivel.alioth.module.live.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import net.ralrivel.alioth.R;

import v2.com.v2confsdkdemo.activity.V2Application;

/**
 * 直播间（学生）：显示直播间名称、主讲老师、简介；离开房间后随"leave_v2_live"广播关闭
 */
public class LiveV2StuActivity extends Activity {

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it
     * listens only while the page exists.
     */
    private BroadcastReceiver mLeaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_v2);
        ((TextView) findViewById(R.id.tv_live_name)).setText(getIntent().getStringExtra("directName"));
        ((TextView) findViewById(R.id.tv_live_teacher)).setText(getIntent().getStringExtra("directTeacher"));
        ((TextView) findViewById(R.id.tv_live_introduce)).setText(getIntent().getStringExtra("introduce"));
        findViewById(R.id.btn_live_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not finish the page itself; closing waits for the broadcast.
                V2Application.mV2ConfSDK.userExit();
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(mLeaveReceiver, new IntentFilter("leave_v2_live"));
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate, so a later broadcast no longer reaches the destroyed
        // page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLeaveReceiver);
        super.onDestroy();
    }
}
