/*
 * Shows the machine's firmware and model strings and lets the user choose a draw mode and the
 * laser low-power level. The radio group writes BeginDrawActivity.enumDrawMode values straight
 * into the shared MainApplication. Releasing the seek bar stores the new level, sends a
 * comma-separated command containing it to BlueToothService through startService, and registers
 * MyReceiver for the service's broadcast action. MyReceiver sets bolConnect from the broadcast's
 * count extra, and onDestroy unregisters it.
 */
package com.norvalia.EasyEngrave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SetMachineActivity extends ActionBarActivity {
	MainApplication app;
	private MyReceiver receiver = null;
	private EditText etextLowLight;
	private SeekBar sbarLowLight;
	private RadioGroup rgroupDrawMode;
	private RadioButton rbtnBlackDrawMode;
	private RadioButton rbtnGrayDrawMode;
	private TextView tviewMchionFir;
	private TextView tviewMachionType;
	private RadioGroup.OnCheckedChangeListener rdgcc = new RadioGroup.OnCheckedChangeListener() {		 
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked id leaves drawmode unchanged.
			if (checkedId==rbtnBlackDrawMode.getId()) app.drawmode=BeginDrawActivity.enumDrawMode.Black;
			else if (checkedId==rbtnGrayDrawMode.getId()) app.drawmode=BeginDrawActivity.enumDrawMode.Gray;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_machine);
		app=(MainApplication)getApplication();
		
		rgroupDrawMode=(RadioGroup)findViewById(R.id.rgroup_draw_mode);
		rbtnBlackDrawMode=(RadioButton)findViewById(R.id.draw_mode_black);
		rbtnGrayDrawMode=(RadioButton)findViewById(R.id.draw_mode_gray);		
		// The listener is attached before the setChecked calls below. Restoring the saved mode
		// therefore fires it and writes the same value back.
		rgroupDrawMode.setOnCheckedChangeListener(rdgcc);
		
		etextLowLight=(EditText)findViewById(R.id.edit_low_light);
		sbarLowLight=(SeekBar)findViewById(R.id.sbar_low_light);
		
		tviewMchionFir=(TextView)findViewById(R.id.tview_machion_fir);
		tviewMachionType=(TextView)findViewById(R.id.tview_machion_type);
		// strFirmwareVision and strMachineModel must be non-null here, or equals throws
		// NullPointerException. Empty strings keep the layout's text.
		if (!app.strFirmwareVision.equals("")) tviewMchionFir.setText(app.strFirmwareVision);
		if (!app.strMachineModel.equals("")) tviewMachionType.setText(app.strMachineModel);
		
		// A drawmode other than Black or Gray leaves both buttons unchecked.
		switch (app.drawmode) {
		case BeginDrawActivity.enumDrawMode.Black:				
			rbtnBlackDrawMode.setChecked(true);
			break;

		case BeginDrawActivity.enumDrawMode.Gray:				
			rbtnGrayDrawMode.setChecked(true);
			break;
		}
		
		// strLaserLowPower must hold a plain integer, or parseInt throws NumberFormatException.
		// The change listener is attached only after this call, so the next line fills the text
		// field explicitly.
		sbarLowLight.setProgress(Integer.parseInt(app.strLaserLowPower));
		etextLowLight.setText(app.strLaserLowPower);
		
		sbarLowLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The value is read on release, not while dragging, so one command goes out
					// per adjustment.
					app.strLaserLowPower=String.valueOf(sbarLowLight.getProgress());
					Intent intent = new Intent(SetMachineActivity.this, BlueToothService.class);
					// Example: free speed 3000, low power 5, mask 0 and rotation step 200 produce
					// "E33,0,3000,5,0,200". Fields are joined as stored, so a null field appears
					// as the text null.
					intent.putExtra("data", "E33,0"+","+app.strFreeSpeed+","+app.strLaserLowPower+","+app.strAxisDirectionMask+","+app.strRotationStep);
					startService(intent);
					// Every release of the seek bar replaces the registered receiver with a new one.
					if (receiver != null) unregisterReceiver(receiver);
					receiver = new MyReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(".Service.BlueToothService");
					registerReceiver(receiver, filter);
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
					
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Copies every progress change into the text field, whether the user or code
					// made it.
					etextLowLight.setText(String.valueOf(progress));					
				}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_set_machine, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed with no action. Other items go to the default handling.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Only a receiver that was actually registered is unregistered, which avoids the
		// IllegalArgumentException unregisterReceiver throws otherwise. It also stops broadcasts
		// from reaching a destroyed activity.
		if (receiver != null) unregisterReceiver(receiver);
		super.onDestroy();
	}
	public class MyReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// getApplication comes from the enclosing activity, because MyReceiver is a non-static
			// inner class.
			MainApplication app=(MainApplication)getApplication();
			// getExtras must return a non-null bundle. A missing count key reads as 0, which is
			// treated as a lost connection.
			int count = intent.getExtras().getInt("count");
			if (count == 0)
			{
				app.bolConnect=false;
				Toast.makeText(context, "\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
			}
			else
			{	
				app.bolConnect=true;
			}						
		}
	}	
}
