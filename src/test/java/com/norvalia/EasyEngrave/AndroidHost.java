package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertTrue;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Android's part under Robolectric, which only records what the app asks of it: one
 * BlueToothService gets every startService intent, broadcasts are delivered by idling the main
 * looper, started activities are opened, and the machine can be paired.
 */
class AndroidHost {
	private BlueToothService service;
	private int startId;
	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

	/** Switches a machine on and pairs it as "EasyEngrave". */
	static EngraverMachine pairMachine() {
		EngraverMachine machine = new EngraverMachine();
		// Static, so each pairMachine call replaces the machine that earlier calls set.
		ShadowEngraverDevice.machine = machine;
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(device).setName("EasyEngrave");
		// Replaces the bonded set with this single device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return machine;
	}

	/** Records the count of each broadcast that the service sends from now on. */
	static List<Integer> counts() {
		List<Integer> counts = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 marks a broadcast that carries no count.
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
		// MainActivity only starts TabFirstActivity, so the screen opened from it is cast to that
		// class.
		return (TabFirstActivity) open(show(Robolectric.buildActivity(MainActivity.class, launcher)));
	}

	/** Opens the activity that the given one started, or returns null when it started none. */
	Activity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// run() lets the service intents and broadcasts that the new screen caused during setup be
		// handled before it is returned.
		Activity next = show(Robolectric.buildActivity(activityClass(intent), intent));
		run();
		return next;
	}

	private Activity show(ActivityController<? extends Activity> screen) {
		// Keyed by the activity, so close() can find its controller. Only screens opened here can
		// be closed.
		screens.put(screen.setup().get(), screen);
		return screen.get();
	}

	/** Closes the screen as the back key does, to its end. */
	void close(Activity screen) {
		screens.remove(screen).pause().stop().destroy();
	}

	/** Delivers the broadcasts until done holds, for a minute at the most. */
	static void await(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 60000 rounds of about 1 ms parking each make the minute. The time spent idling is
			// not counted.
			assertTrue("timed out", i < 60000);
			shadowOf(Looper.getMainLooper()).idle();
			// Gives background threads time to make progress between idles.
			LockSupport.parkNanos(1_000_000);
		}
	}

	/** How many receivers of the given type are registered. */
	static long receivers(Class<? extends BroadcastReceiver> type) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(wrapper -> type.isInstance(wrapper.broadcastReceiver)).count();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent must name an explicit component.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	BlueToothService service() {
		return service;
	}

	/** Hands the recorded service intents to the one service, which takes them in the background. */
	void start() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				// Created on the first intent and reused after, so every command shares one
				// service and its state.
				service = Robolectric.buildService(BlueToothService.class).create().get();
			}
			// Each start gets a new, increasing id, as Android numbers start requests.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Starts the recorded service intents, waits until the service has handled them, then delivers the broadcasts. */
	void run() {
		start();
		if (service != null) {
			try {
				// get() returns once this empty task has run. The tests rely on it running after
				// the commands submitted before it.
				service.commandExecutor.submit(() -> { }).get();
			} catch (InterruptedException | ExecutionException e) {
				throw new IllegalStateException(e);
			}
		}
		// Broadcasts the service posted from the background are delivered only by this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
