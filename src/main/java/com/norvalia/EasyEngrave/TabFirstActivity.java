/*
 * Home screen that shows the Bluetooth connection state and offers three buttons opening the
 * machine control, machine settings and drawing screens. The connection flag lives in
 * MainApplication as bolConnect. It is read on create and on every click, and the three buttons
 * start their screens only when it is true; otherwise they show a short toast. While disconnected,
 * the activity starts BlueToothService with data "0" and registers MyReceiver, whose broadcasts
 * update the icon, the label and the shared flag. onDestroy unregisters whatever receiver is still
 * held.
 */
package com.norvalia.EasyEngrave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TabFirstActivity extends Activity implements View.OnClickListener {
    private LinearLayout home_button_machioncontrol;
    private LinearLayout home_button_setmachion;
    private LinearLayout home_button_begindraw;
    private TextView bluetooth_connect;
    private ImageView blue_tooth_connect_image;
    /**
     * Holds the currently registered receiver, or null if none was ever registered; onClick and
     * onDestroy unregister through this field.
     */
    private MyReceiver receiver=null;
    // 设备广播
    public class MyReceiver extends BroadcastReceiver {
        /**
         * As an inner class, this calls the enclosing activity's getApplication once, when the
         * receiver is constructed, and keeps that application for every broadcast.
         */
        MainApplication app=(MainApplication)getApplication();
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A count of 0 marks the device disconnected and 1 connected; any other value leaves
            // the icon, text and flag unchanged. For example, count 1 shows the connect icon and
            // sets bolConnect true, after which the three buttons open their screens.
            int count = bundle.getInt("count");
            if(count==0) {
                blue_tooth_connect_image
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.blue_tooth_unconnect));
                bluetooth_connect.setText(getResources().getText(
                        R.string.blue_tooth_unconnect));
                app.bolConnect=false;
            }else if(count==1){
                blue_tooth_connect_image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.blue_tooth_connect));

                bluetooth_connect.setText(getResources().getText(
                        R.string.blue_tooth_connect));
                app.bolConnect=true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_first);
        blue_tooth_connect_image = (ImageView) findViewById(R.id.blue_tooth_connect_image);
        bluetooth_connect = (TextView) findViewById(R.id.blue_tooth_connect);
        bluetooth_connect.setOnClickListener(this);
        home_button_machioncontrol = (LinearLayout) findViewById(R.id.home_button_machioncontrol);
        home_button_machioncontrol.setOnClickListener(this);
        home_button_setmachion = (LinearLayout) findViewById(R.id.home_button_setmachion);
        home_button_setmachion.setOnClickListener(this);
        home_button_begindraw = (LinearLayout) findViewById(R.id.home_button_begindraw);
        home_button_begindraw.setOnClickListener(this);
        //判断蓝牙连接状态 并显示
        MainApplication app=(MainApplication)getApplication();
        // Shows the state already stored in the application, so the screen reflects an existing
        // connection without waiting for a broadcast.
        if(app.bolConnect==true){
            blue_tooth_connect_image.setImageDrawable(getResources().getDrawable(
                    R.drawable.blue_tooth_connect));
            bluetooth_connect.setText((getResources().getText(R.string.blue_tooth_connect)));
        }else{
            blue_tooth_connect_image.setImageDrawable(getResources().getDrawable(
                    R.drawable.blue_tooth_unconnect));
            bluetooth_connect.setText((getResources().getText(R.string.blue_tooth_unconnect)));
        }
        // The service is started and the receiver registered only while disconnected; when already
        // connected, receiver stays null.
        if(app.bolConnect!=true) {
            Intent intent = new Intent(TabFirstActivity.this,
                    BlueToothService.class);
            intent.putExtra("data", "0");
            startService(intent);
            receiver = new TabFirstActivity.MyReceiver();
            IntentFilter filter = new IntentFilter();
            // Only broadcasts whose action equals this exact string reach MyReceiver.
            filter.addAction(".Service.BlueToothService");
            TabFirstActivity.this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        // The flag is read at click time, so each button sees the value set by the most recent
        // broadcast.
        MainApplication app=(MainApplication)getApplication();
        //设备控制
        if (v.getId() == R.id.home_button_machioncontrol) {
            // Each screen button follows the same rule: open the screen when connected, otherwise
            // show the same toast and stay here.
            if(app.bolConnect==true) {
                Intent intent = new Intent(this, MachineControlActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(this,"请先连接设备",Toast.LENGTH_SHORT).show();
            }
        }
        //参数设置
        else if (v.getId() == R.id.home_button_setmachion){
            if(app.bolConnect==true){
                Intent intent=new Intent(this,SetMachineActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(this,"请先连接设备",Toast.LENGTH_SHORT).show();
            }
        }
        //新建绘图
        else if (v.getId() == R.id.home_button_begindraw) {
            if(app.bolConnect==true) {
                Intent intent = new Intent(this, BeginDrawActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(this,"请先连接设备",Toast.LENGTH_SHORT).show();
            }
        }
        //蓝牙连接
        else if (v.getId() == R.id.blue_tooth_connect){
            // Each tap while disconnected replaces the receiver registered before with a new one.
            if(app.bolConnect!=true) {
                Intent intent = new Intent(TabFirstActivity.this,
                        BlueToothService.class);
                intent.putExtra("data", "0");
                startService(intent);
                // Without this, the earlier instance would stay registered with no reference left
                // for onDestroy to unregister it.
                if (receiver != null) unregisterReceiver(receiver);
                receiver = new TabFirstActivity.MyReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(".Service.BlueToothService");
                TabFirstActivity.this.registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // receiver is null when the activity was created while connected and the label was never
        // tapped, so unregistering happens only when one is held.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }
}
