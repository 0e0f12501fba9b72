/*
 * Robolectric tests of connecting to the paired engraver through BlueToothService. Launching the
 * app or tapping the link connects. A machine that does not answer, a dropped link or a failing
 * command yields a broadcast count of 0 and the unconnected home state. Each test drives Android
 * through AndroidHost, which starts the service, waits for its executor and idles the main looper.
 * The tests then check the commands the EngraverMachine received and the values stored in
 * MainApplication.
 */
package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.widget.ImageView;
import android.widget.TextView;
import engraver.EngraverMachine;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final AndroidHost host = new AndroidHost();
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	/**
	 * The link text, the icon resource and app.bolConnect must all agree on one state, so a
	 * half-updated screen fails the check.
	 */
	private void assertHome(TabFirstActivity home, boolean connected) {
		TextView link = home.findViewById(R.id.blue_tooth_connect);
		ImageView image = home.findViewById(R.id.blue_tooth_connect_image);
		assertEquals(home.getString(connected ? R.string.blue_tooth_connect : R.string.blue_tooth_unconnect),
				link.getText().toString());
		assertEquals(connected ? R.drawable.blue_tooth_connect : R.drawable.blue_tooth_unconnect,
				shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(connected, app.bolConnect);
	}

	@Test
	public void startingTheAppConnectsToThePairedMachine() {
		EngraverMachine machine = AndroidHost.pairMachine();
		List<Integer> counts = AndroidHost.counts();

		TabFirstActivity home = host.launch();

		assertHome(home, true);
		// One broadcast with count 1 marks a successful connect. The machine receives exactly
		// E32,0 and then E04,2.
		assertEquals(Arrays.asList(1), counts);
		assertEquals(Arrays.asList("E32,0", "E04,2"), machine.commands());
		assertEquals(machine.model, app.strMachineModel);
		assertEquals(machine.firmware, app.strFirmwareVision);
		// Travel X is compared with the fixed "300" and not with a machine field.
		assertEquals("300", app.strMachineTravelX);
		assertEquals(machine.freeSpeed, app.strFreeSpeed);
		assertEquals(machine.lowPower, app.strLaserLowPower);
		assertEquals(machine.axisMask, app.strAxisDirectionMask);
		assertEquals(machine.rotationStep, app.strRotationStep);
	}

	@Test
	public void tappingTheLinkConnects() {
		TabFirstActivity home = host.launch();
		// The machine is paired only after launch, so the launch's connect fails and the click
		// alone makes the connection.
		assertHome(home, false);
		EngraverMachine machine = AndroidHost.pairMachine();

		home.findViewById(R.id.blue_tooth_connect).performClick();
		host.run();

		assertHome(home, true);
		assertEquals(Arrays.asList("E32,0", "E04,2"), machine.commands());
	}

	@Test
	public void aMachineThatDoesNotAnswerLeavesTheAppUnconnected() {
		AndroidHost.pairMachine().setAnswering(false);
		List<Integer> counts = AndroidHost.counts();

		TabFirstActivity home = Robolectric.buildActivity(TabFirstActivity.class).setup().get();
		// start only hands the intent to the service. run below waits on the executor and idles
		// the looper so the failure broadcast is delivered.
		host.start();
		// The service waits for the machine away from the main thread
		assertEquals(Arrays.asList(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		host.run();

		assertEquals("设备连接失败，请检查机器以及手机蓝牙", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(0), counts);
		assertHome(home, false);
	}

	@Test
	public void aDroppedLinkLeavesTheAppUnconnected() {
		EngraverMachine machine = AndroidHost.pairMachine();
		TabFirstActivity home = host.launch();
		List<Integer> counts = AndroidHost.counts();

		machine.dropLink();
		// The drop is noticed in the background, so the test polls the looper until the 0 count
		// arrives instead of calling run.
		AndroidHost.await(() -> !counts.isEmpty());

		assertEquals(Arrays.asList(0), counts);
		assertHome(home, false);
	}

	@Test
	public void connectingAgainOrStoppingTheServiceClosesTheLink() {
		AndroidHost.pairMachine();
		host.launch();
		// Sending "0" connects again. The first socket must be closed while the new one stays
		// open, and onDestroy closes the current one.
		BluetoothSocket first = host.service().socket;

		host.send("0");
		BluetoothSocket second = host.service().socket;
		assertFalse(first.isConnected());
		assertTrue(second.isConnected());
		host.service().onDestroy();
		assertFalse(second.isConnected());
	}

	@Test
	public void aCommandThatFailsIsReportedAsNoConnection() {
		// No machine is paired in this test, so E05 has nothing to reach and the service
		// broadcasts 0.
		List<Integer> counts = AndroidHost.counts();

		host.send("E05");

		assertEquals(Arrays.asList(0), counts);
	}

	@Test
	public void statusQueryReadsTheStatusLineAgain() {
		EngraverMachine machine = AndroidHost.pairMachine();
		host.launch();
		machine.lowPower = "12";
		machine.axisMask = "3";
		machine.rotationStep = "1600";
		machine.x = 25;
		List<Integer> counts = AndroidHost.counts();

		// Status query "2" reads the machine's changed values into the app. The second, unanswered
		// query broadcasts 0 and does not clear the stored values.
		host.send("2");
		machine.setAnswering(false);
		host.send("2");

		assertEquals(Arrays.asList(1, 0), counts);
		assertEquals("12", app.strLaserLowPower);
		assertEquals("3", app.strAxisDirectionMask);
		assertEquals("1600", app.strRotationStep);
		assertEquals("25", app.strMachineCoordinatesX);
	}

	@Test
	public void anyOtherCommandIsSentInOneFrame() {
		EngraverMachine machine = AndroidHost.pairMachine();
		host.launch();
		List<Integer> counts = AndroidHost.counts();

		// E11,30 reaches the machine unchanged and moves x to 30. The unanswered E05 does not
		// appear among the machine's commands.
		host.send("E11,30");
		machine.setAnswering(false);
		host.send("E05");

		assertEquals(Arrays.asList(1, 0), counts);
		assertEquals(Arrays.asList("E32,0", "E04,2", "E11,30"), machine.commands());
		assertEquals(30, machine.x);
	}
}
