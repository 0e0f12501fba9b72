package com.norvalia.EasyEngrave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import engraver.EngraverMachine;
import engraver.ShadowEngraverDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Android's part under Robolectric, which only records what the app asks of it: one
 * BlueToothService gets every startService intent, broadcasts are delivered by idling the main
 * looper, started activities are opened, and the machine can be paired.
 */
class AndroidHost {
	private BlueToothService service;
	private int startId;

	/** Switches a machine on and pairs it as "EasyEngrave". */
	static EngraverMachine pairMachine() {
		EngraverMachine machine = new EngraverMachine();
		ShadowEngraverDevice.machine = machine;
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(device).setName("EasyEngrave");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return machine;
	}

	/** Records the count of each broadcast that the service sends from now on. */
	static List<Integer> counts() {
		List<Integer> counts = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}, new IntentFilter(".Service.BlueToothService"));
		return counts;
	}

	/** Starts the service with the given data, as the app's screens do, and runs it. */
	void send(String data) {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, BlueToothService.class).putExtra("data", data));
		run();
	}

	/** Launches the app as the launcher does and follows it to the screen that it opens. */
	TabFirstActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		return (TabFirstActivity) open(main);
	}

	/** Opens the activity that the given one started, or returns null when it started none. */
	Activity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Activity next = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		run();
		return next;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	BlueToothService service() {
		return service;
	}

	/** Hands the recorded service intents to the one service, then delivers the broadcasts. */
	void run() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(BlueToothService.class).create().get();
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
