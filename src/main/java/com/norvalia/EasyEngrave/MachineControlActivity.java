/*
 * Provides a control screen whose buttons send short text commands to the engraving machine
 * through BlueToothService, with toggle buttons showing their current state. Each click that sends
 * a command builds an Intent with a "data" string, starts the service with it, and then replaces
 * the single MyReceiver registration. Broadcasts on ".Service.BlueToothService" reaching that
 * receiver update the shared connection flag in MainApplication. The laser, frame and centre
 * toggles keep their state in fields of this activity, while the rotation toggle keeps it in
 * MainApplication. The two positioning commands read the pictures held by MainApplication and send
 * their bounding box scaled by its dpi.
 */
package com.norvalia.EasyEngrave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All buttons share the one onClick method, so every clickable id must have a matching branch
 * there; a button given this listener without a branch does nothing.
 */
public class MachineControlActivity extends Activity implements View.OnClickListener {
	/**
	 * MainApplication 共有变量
	 */
	MainApplication app;
	/**
	 * 向上移动按键声明
	 */
	private TextView btnMoveUp;
	/**
	 * 向下移动按键声明
	 */
	private TextView btnMoveDown;
	/**
	 * 向左移动按键声明
	 */
	private TextView btnMoveLeft;
	/**
	 * 向右移动按键声明
	 */
	private TextView btnMoveRight;
	/**
	 * 移动距离输入框声明
	 */
	private EditText editMoveLength;
	/**
	 * 复位按键声明
	 */
	private TextView btnReset;
	/**
	 * 开激光按键声明
	 */
	private TextView btnOpenCloseLaser;
    /**
     * 框定位按键声明
     */
	private TextView btnFramLocation;
	/**
	 * 中心点定位按键声明
	 */
	private TextView btnCenterLocation;
	/**
	 * 取消定位按键声明
	 */
	private TextView btnCancel;
	/**
	 * 旋转雕刻按键声明
	 */
	private TextView btnRollingRotation;
	/**
	 * BroadCast通信声明
	 */
	private MyReceiver receiver = null;
	/**
	 * 激光开关状态
	 */
	boolean isOpenLaser=false;
	/**
	 * 框定位状态
	 */
	boolean isFramLocation=false;
	/**
	 * 中心点定位状态
	 */
	boolean isCenterLocation=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise each lookup below returns null and
		// the setOnClickListener calls throw.
		setContentView(R.layout.activity_machine_control);
		// 共有变量初始化
		app = (MainApplication) this.getApplication();
		// 向上移动按键初始化
		btnMoveUp = (TextView) findViewById(R.id.button_move_up);
		// Each button passes this activity as its listener, so every click arrives in onClick,
		// which tells the buttons apart by view id.
		btnMoveUp.setOnClickListener(this);
		// 向下移动按键初始化
		btnMoveDown = (TextView) findViewById(R.id.button_move_down);
		btnMoveDown.setOnClickListener(this);
		// 向左移动按键初始化
		btnMoveLeft = (TextView) findViewById(R.id.button_move_left);
		btnMoveLeft.setOnClickListener(this);
		// 向右移动按键初始化
		btnMoveRight = (TextView) findViewById(R.id.button_move_right);
		btnMoveRight.setOnClickListener(this);
		// 移动距离初始化
		editMoveLength = (EditText) findViewById(R.id.move_length_edit);
		// 复位按键初始化
		btnReset = (TextView) findViewById(R.id.button_reset);
		btnReset.setOnClickListener(this);
		// 开关激光按键初始化
		btnOpenCloseLaser = (TextView) findViewById(R.id.button_open_laser);
		btnOpenCloseLaser.setOnClickListener(this);
		// 框定位按键初始化
		btnFramLocation=(TextView) findViewById(R.id.button_FramLocation);
		btnFramLocation.setOnClickListener(this);
		// 中心点定位按键初始化
		btnCenterLocation=(TextView) findViewById(R.id.button_center_location);
		btnCenterLocation.setOnClickListener(this);
		// 取消定位按键初始化
		btnCancel=(TextView) findViewById(R.id.button_cancel_location);
		btnCancel.setOnClickListener(this);
		// 旋转雕刻按键初始化
		btnRollingRotation=(TextView) findViewById(R.id.button_rolling_rotation);
		btnRollingRotation.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_machine_control, menu);
		// Returning true makes the menu inflated from menu_machine_control show.
		return true;
	}

	/**
	 * Every branch that sends a command follows the same order: start BlueToothService with the
	 * command in the "data" extra, then unregister any earlier receiver and register a fresh one.
	 * This keeps at most one MyReceiver registered at a time.
	 */
	@Override
	public void onClick(View v) {
		/*
		 * 向上移动
		 */
		if (v.getId() == R.id.button_move_up) {
			Intent intent = new Intent(this, BlueToothService.class);
			// The distance is sent exactly as typed, without parsing or checking. An entry of 5
			// reaches the service as "E12,5", and an empty field gives "E12,".
			String senddata = "E12," + editMoveLength.getText().toString();
			intent.putExtra("data", senddata);
			this.startService(intent);
			// The old receiver is unregistered before the field is overwritten. Dropping the
			// reference alone would leave it registered with no way to remove it later.
			if (receiver != null) unregisterReceiver(receiver);
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			// Only broadcasts carrying exactly this action string reach MyReceiver.
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver, filter);
		} /*
		 * 向下移动
		 */
		else if (v.getId() == R.id.button_move_down) {
			Intent intent = new Intent(this, BlueToothService.class);
			String senddata = "E13," + editMoveLength.getText().toString();
			intent.putExtra("data", senddata);
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver, filter);
		} /*
		 * 向左移动
		 */
		else if (v.getId() == R.id.button_move_left) {
			Intent intent = new Intent(this, BlueToothService.class);
			String senddata = "E10," + editMoveLength.getText().toString();
			intent.putExtra("data", senddata);
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver, filter);
		} /*
		 * 向右移动
		 */
		else if (v.getId() == R.id.button_move_right) {
			Intent intent = new Intent(this, BlueToothService.class);
			String senddata = "E11," + editMoveLength.getText().toString();
			intent.putExtra("data", senddata);
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver, filter);
		}/*
		 * 复位功能
		 */
		else if (v.getId() == R.id.button_reset) {
			Intent intent = new Intent(this, BlueToothService.class);
			// Reset sends the bare command "E05" with no distance argument.
			intent.putExtra("data", "E05");
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver, filter);
		}/**
			* 开关激光器
			*/
		else if (v.getId() ==R.id.button_open_laser) {
			Intent intent=new Intent(this, BlueToothService.class);
			// isOpenLaser is true when "M03" was the last laser command sent. In that case this
			// click sends "M05" and restores the black off look; otherwise it sends "M03" and
			// turns the button green. The flag starts false, so the first click sends "M03".
			if(isOpenLaser){
				intent.putExtra("data", "M05");
				btnOpenCloseLaser.setText("开激光");
	        	Drawable drawable = getResources().getDrawable(R.drawable.laser_close);
	        	// setCompoundDrawables draws the icon within the drawable's own bounds, which a
	        	// freshly loaded drawable does not have yet. They are set to its minimum size
	        	// first so the icon shows.
	        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        	btnOpenCloseLaser.setCompoundDrawables(null, drawable, null, null);
	        	btnOpenCloseLaser.setTextColor(getResources().getColor(R.color.black));
	        	isOpenLaser=false;
			}else{
				intent.putExtra("data", "M03");
				btnOpenCloseLaser.setText("关激光");
				Drawable drawable = getResources().getDrawable(R.drawable.laser_open);
	        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        	btnOpenCloseLaser.setCompoundDrawables(null, drawable, null, null);
	        	btnOpenCloseLaser.setTextColor(getResources().getColor(R.color.green));
	        	isOpenLaser=true;
			}
			// The label and flag change when the button is clicked, not in response to any reply
			// from the machine.
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver=new MyReceiver();
			IntentFilter filter=new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver,filter);
		} /*
		 * 框定位
		 */
		else if (v.getId() ==R.id.button_FramLocation) {
			// With no stored pictures the click is ignored: no command is sent and no state
			// changes.
			if(app.getTotalPicture()!=0){
				// A second click while framing is active sends "E03" to end it and restores the
				// start label. The cancel branch and the centre-stop branch send the same "E03".
				if(isFramLocation){
					Intent intent=new Intent(this, BlueToothService.class);
					intent.putExtra("data", "E03");
					this.startService(intent);
					if (receiver != null) unregisterReceiver(receiver);
					receiver=new MyReceiver();
					IntentFilter filter=new IntentFilter();
					filter.addAction(".Service.BlueToothService");
					this.registerReceiver(receiver,filter);
					btnFramLocation.setText("开始框定位");
					Drawable drawable = getResources().getDrawable(R.drawable.fram_location_cancel);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnFramLocation.setCompoundDrawables(null, drawable, null, null);
					btnFramLocation.setTextColor(getResources().getColor(R.color.black));
					isFramLocation=false;
					}
				else{
					// The box starts with its minimum at the canvas size and its maximum at zero.
					// A picture starting beyond the canvas therefore leaves the minimum at the
					// canvas edge.
					double startX=app.getCavasWidth();
					double startY=app.getCavasHeight();
					double endX=0;
					double endY=0;
					// Example: a picture at (10,20) with size 30×40 and another at (50,5) with
					// size 10×10 give startX 10, startY 5, endX max(40,60) = 60 and endY
					// max(60,15) = 60.
					for(int i=0;i<app.getTotalPicture();i++){
						if(app.GetPictureArrayStartX(i)<startX){
							startX=app.GetPictureArrayStartX(i);
						}
						if(app.GetPictureArrayStartY(i)<startY){
							startY=app.GetPictureArrayStartY(i);
						}
						if(app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i)>endX){
							endX=app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i);
						}
						if(app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i)>endY){
							endY=app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i);
						}
					}
					Intent intent=new Intent(this, BlueToothService.class);
					// Each value is multiplied by dpi and then truncated to int on its own. With
					// dpi 2 and the box above, the command is "E00,20,10,100,110": origin 20,10,
					// width (60-10)*2 = 100 and height (60-5)*2 = 110.
					intent.putExtra("data", "E00,"+(int)(app.Getdpi()*startX)+","+(int)(app.Getdpi()*startY)+","+(int)((endX-startX)*app.Getdpi())+","+(int)((endY-startY)*app.Getdpi()));
					this.startService(intent);
					if (receiver != null) unregisterReceiver(receiver);
					receiver=new MyReceiver();
					IntentFilter filter=new IntentFilter();
					filter.addAction(".Service.BlueToothService");
					this.registerReceiver(receiver,filter);	
					btnFramLocation.setText("结束框定位");
					Drawable drawable = getResources().getDrawable(R.drawable.fram_location);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnFramLocation.setCompoundDrawables(null, drawable, null, null);
					btnFramLocation.setTextColor(getResources().getColor(R.color.green));
					isFramLocation=true;					
				}
			}
		} /*
		 * 中心点定位
		 */
		else if (v.getId() ==R.id.button_center_location) {
			// This branch mirrors frame positioning but uses its own flag. The two flags are
			// independent, so both can be true until cancel or each one's own stop click clears
			// them.
			if(app.getTotalPicture()!=0){
				if(isCenterLocation){
					Intent intent=new Intent(this, BlueToothService.class);
					intent.putExtra("data", "E03");
					this.startService(intent);
					if (receiver != null) unregisterReceiver(receiver);
					receiver=new MyReceiver();
					IntentFilter filter=new IntentFilter();
					filter.addAction(".Service.BlueToothService");
					this.registerReceiver(receiver,filter);
					btnCenterLocation.setText("开始中心点定位");
					Drawable drawable = getResources().getDrawable(R.drawable.center_location_cancel);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnCenterLocation.setCompoundDrawables(null, drawable, null, null);
					btnCenterLocation.setTextColor(getResources().getColor(R.color.black));
					isCenterLocation=false;
					}
				else{
					double startX=app.getCavasWidth();
					double startY=app.getCavasHeight();
					double endX=0;
					double endY=0;
					for(int i=0;i<app.getTotalPicture();i++){
						if(app.GetPictureArrayStartX(i)<startX){
							startX=app.GetPictureArrayStartX(i);
						}
						if(app.GetPictureArrayStartY(i)<startY){
							startY=app.GetPictureArrayStartY(i);
						}
						if(app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i)>endX){
							endX=app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i);
						}
						if(app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i)>endY){
							endY=app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i);
						}
					}
					Intent intent=new Intent(this, BlueToothService.class);
					// The box and scaling are the same as for the frame command; only the "E01"
					// prefix differs.
					intent.putExtra("data", "E01,"+(int)(app.Getdpi()*startX)+","+(int)(app.Getdpi()*startY)+","+(int)((endX-startX)*app.Getdpi())+","+(int)((endY-startY)*app.Getdpi()));
					this.startService(intent);
					if (receiver != null) unregisterReceiver(receiver);
					receiver=new MyReceiver();
					IntentFilter filter=new IntentFilter();
					filter.addAction(".Service.BlueToothService");
					this.registerReceiver(receiver,filter);					
					btnCenterLocation.setText("结束中心点定位");
					Drawable drawable = getResources().getDrawable(R.drawable.center_location);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnCenterLocation.setCompoundDrawables(null, drawable, null, null);
					btnCenterLocation.setTextColor(getResources().getColor(R.color.green));
					isCenterLocation=true;
				}
			}
		} /*
		 * 取消定位
		 */
		else if (v.getId() ==R.id.button_cancel_location) {
			// Sends "E03" whichever positioning is active, even when none is, and does not check
			// the picture count.
			Intent intent=new Intent(this, BlueToothService.class);
			intent.putExtra("data", "E03");
			this.startService(intent);
			if (receiver != null) unregisterReceiver(receiver);
			receiver=new MyReceiver();
			IntentFilter filter=new IntentFilter();
			filter.addAction(".Service.BlueToothService");
			this.registerReceiver(receiver,filter);	
			// Both positioning flags and buttons are cleared, so the next tap on either button
			// starts positioning again instead of stopping it.
			btnFramLocation.setText("开始框定位");
			Drawable drawable = getResources().getDrawable(R.drawable.fram_location_cancel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			btnFramLocation.setCompoundDrawables(null, drawable, null, null);
			btnFramLocation.setTextColor(getResources().getColor(R.color.black));
			btnCenterLocation.setText("开始中心点定位");
			drawable = getResources().getDrawable(R.drawable.center_location_cancel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			btnCenterLocation.setCompoundDrawables(null, drawable, null, null);
			btnCenterLocation.setTextColor(getResources().getColor(R.color.black));
			isCenterLocation=false;
			isFramLocation=false;			
		}/*
		 * 旋转雕刻
		 */
		else if (v.getId() ==R.id.button_rolling_rotation) {
			// This flag is read from MainApplication, so the command chosen depends on the last
			// rotation toggle made from any instance of this screen, not on this button's current
			// label.
			if(app.isRollingRotation){
				Intent intent=new Intent(this, BlueToothService.class);
				// The flag decides the argument: "E06,0" is sent when it is true and "E06,1" when
				// it is false, and then the flag is flipped.
				intent.putExtra("data", "E06,0");
				this.startService(intent);
				if (receiver != null) unregisterReceiver(receiver);
				receiver=new MyReceiver();
				IntentFilter filter=new IntentFilter();
				filter.addAction(".Service.BlueToothService");
				this.registerReceiver(receiver,filter);
				btnRollingRotation.setText("启用旋转雕刻");
	        	Drawable drawable = getResources().getDrawable(R.drawable.rotation_close);
	        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        	btnRollingRotation.setCompoundDrawables(null, drawable, null, null);
	        	btnRollingRotation.setTextColor(getResources().getColor(R.color.black));
	        	app.isRollingRotation=false;
			}else{
				Intent intent=new Intent(this, BlueToothService.class);
				intent.putExtra("data", "E06,1");
				this.startService(intent);
				if (receiver != null) unregisterReceiver(receiver);
				receiver=new MyReceiver();
				IntentFilter filter=new IntentFilter();
				filter.addAction(".Service.BlueToothService");
				this.registerReceiver(receiver,filter);
				btnRollingRotation.setText("禁用旋转雕刻");
				Drawable drawable = getResources().getDrawable(R.drawable.rotation_open);
	        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	        	btnRollingRotation.setCompoundDrawables(null, drawable, null, null);
	        	btnRollingRotation.setTextColor(getResources().getColor(R.color.green));
	        	app.isRollingRotation=true;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything; all other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// The receiver was registered with this activity's context, so it is unregistered before
		// the activity goes away. The field is still null if no command was ever sent.
		if (receiver != null) unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Inner class, so it can reach app directly; onClick creates a new instance and registers it
	 * after each command.
	 */
	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 when "count" is absent, so a broadcast without that key is
			// treated as disconnected.
			int count=intent.getExtras().getInt("count");
			// A count of 0 clears app.bolConnect and shows a long toast; any other value,
			// including a negative one, sets the flag to true.
			if(count==0){
				app.bolConnect=false;
				Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
			}else{
				app.bolConnect=true;
			}
		}
	}
}
