/*
 * Robolectric tests of the control and settings screens once connected. They check each button's
 * command string as the EngraverMachine receives it, the text, icon and colour the switch buttons
 * show, and the values kept in MainApplication. connect runs before each test and pairs and
 * launches the app, so the home screen starts connected. open and tap click a view and then let
 * AndroidHost run the service, so the machine has received the command before anything is checked.
 */
package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import engraver.EngraverMachine;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private final AndroidHost host = new AndroidHost();
	private EngraverMachine machine;
	private TabFirstActivity home;
	private MainApplication app;

	@Before
	public void connect() {
		machine = AndroidHost.pairMachine();
		home = host.launch();
		app = (MainApplication) home.getApplication();
	}

	/**
	 * Clicks a home button and opens the activity that click started, or returns null when it
	 * started none.
	 */
	private Activity open(int homeButton) {
		home.findViewById(homeButton).performClick();
		return host.open(home);
	}

	/** Taps the view and returns what the machine received for it. */
	private List<String> tap(Activity screen, int id) {
		// Counting before the click isolates this tap's commands from the connection's and from
		// those of earlier taps.
		int before = machine.commands().size();
		screen.findViewById(id).performClick();
		host.run();
		List<String> commands = machine.commands();
		return commands.subList(before, commands.size());
	}

	/** Two pictures, at (10,20) 30x40 and (50,5) 10x10, at dpi 2, as the editor places them. */
	static void placePictures(MainApplication app) {
		app.setCavasWidth(100);
		app.setCavasHeight(100);
		app.Setdpi(2);
		app.PictureArrayCreate(0, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
		app.PictureArrayCreate(1, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Each row is start X, start Y, size X and size Y, in canvas units before dpi.
		double[][] places = {{10, 20, 30, 40}, {50, 5, 10, 10}};
		for (int i = 0; i < 2; i++) {
			app.SetPictureArrayStartX(i, places[i][0]);
			app.SetPictureArrayStartY(i, places[i][1]);
			app.SetPictureArraySizeX(i, places[i][2]);
			app.SetPictureArraySizeY(i, places[i][3]);
		}
		app.setTotalPicture(2);
	}

	private void assertButton(TextView button, String text, int drawable, int color) {
		assertEquals(text, button.getText().toString());
		// Index 1 of getCompoundDrawables is the top drawable, so this checks the icon above the
		// text.
		assertEquals(drawable, shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(button.getResources().getColor(color), button.getCurrentTextColor());
	}

	@Test
	public void homeButtonsOpenTheirScreensOnceConnected() {
		assertTrue(open(R.id.home_button_machioncontrol) instanceof MachineControlActivity);
		assertTrue(open(R.id.home_button_setmachion) instanceof SetMachineActivity);
		assertTrue(open(R.id.home_button_begindraw) instanceof BeginDrawActivity);
	}

	@Test
	public void movesSendTheTypedLength() {
		Activity control = open(R.id.home_button_machioncontrol);
		((EditText) control.findViewById(R.id.move_length_edit)).setText("15");

		// The typed length 15 is the second field. Up, down, left and right map to E12, E13, E10
		// and E11.
		assertEquals(Arrays.asList("E12,15"), tap(control, R.id.button_move_up));
		assertEquals(Arrays.asList("E13,15"), tap(control, R.id.button_move_down));
		assertEquals(Arrays.asList("E10,15"), tap(control, R.id.button_move_left));
		assertEquals(Arrays.asList("E11,15"), tap(control, R.id.button_move_right));
	}

	@Test
	public void resetSendsE05() {
		Activity control = open(R.id.home_button_machioncontrol);
		// x is set to 40 first, so the check below shows that E05 returns the machine to 0.
		machine.x = 40;

		assertEquals(Arrays.asList("E05"), tap(control, R.id.button_reset));
		assertEquals(0, machine.x);
	}

	/** Taps the button twice: on, in green with its on icon, then off, in black. */
	private void assertSwitch(Activity screen, int id, String on, String onText, int onDrawable, String off,
			String offText, int offDrawable) {
		TextView button = screen.findViewById(id);
		assertEquals(Arrays.asList(on), tap(screen, id));
		assertButton(button, onText, onDrawable, R.color.green);
		assertEquals(Arrays.asList(off), tap(screen, id));
		assertButton(button, offText, offDrawable, R.color.black);
	}

	@Test
	public void laserButtonSwitchesTheLaserOnAndOff() {
		assertSwitch(open(R.id.home_button_machioncontrol), R.id.button_open_laser,
				"M03", "关激光", R.drawable.laser_open, "M05", "开激光", R.drawable.laser_close);
	}

	@Test
	public void framePositioningSendsThePicturesBoxThenEnds() {
		Activity control = open(R.id.home_button_machioncontrol);
		// With no pictures placed, the tap sends nothing.
		assertEquals(Arrays.asList(), tap(control, R.id.button_FramLocation));
		placePictures(app);

		// The box is the union of both pictures times dpi 2. X runs from 10 to 60 and Y from 5 to
		// 60, which gives x 20, y 10, width 120-20=100 and height 120-10=110.
		assertSwitch(control, R.id.button_FramLocation, "E00,20,10,100,110", "结束框定位", R.drawable.fram_location,
				"E03", "开始框定位", R.drawable.fram_location_cancel);
	}

	@Test
	public void centerPositioningSendsThePicturesBoxThenEnds() {
		Activity control = open(R.id.home_button_machioncontrol);
		assertEquals(Arrays.asList(), tap(control, R.id.button_center_location));
		placePictures(app);

		// Centre positioning sends the same box with E01 and, like frame positioning, ends with
		// E03.
		assertSwitch(control, R.id.button_center_location, "E01,20,10,100,110", "结束中心点定位", R.drawable.center_location,
				"E03", "开始中心点定位", R.drawable.center_location_cancel);
	}

	@Test
	public void cancelEndsBothPositioningsSoTheyStartAgain() {
		Activity control = open(R.id.home_button_machioncontrol);
		placePictures(app);
		tap(control, R.id.button_FramLocation);
		tap(control, R.id.button_center_location);

		// One E03 ends both positionings, so the next taps start them again instead of ending
		// them.
		assertEquals(Arrays.asList("E03"), tap(control, R.id.button_cancel_location));
		assertEquals(Arrays.asList("E00,20,10,100,110"), tap(control, R.id.button_FramLocation));
		assertEquals(Arrays.asList("E01,20,10,100,110"), tap(control, R.id.button_center_location));
	}

	@Test
	public void rotaryEngravingIsSwitchedAndKept() {
		Activity control = open(R.id.home_button_machioncontrol);
		TextView rotation = control.findViewById(R.id.button_rolling_rotation);

		// Rotary engraving is switched by E06,1 and E06,0, and its state is kept in
		// app.isRollingRotation.
		assertEquals(Arrays.asList("E06,1"), tap(control, R.id.button_rolling_rotation));
		assertButton(rotation, "禁用旋转雕刻", R.drawable.rotation_open, R.color.green);
		assertTrue(app.isRollingRotation);
		assertEquals(Arrays.asList("E06,0"), tap(control, R.id.button_rolling_rotation));
		assertButton(rotation, "启用旋转雕刻", R.drawable.rotation_close, R.color.black);
		assertFalse(app.isRollingRotation);
	}

	@Test
	public void aCommandTheMachineDoesNotAnswerDropsTheConnection() {
		Activity control = open(R.id.home_button_machioncontrol);
		List<Integer> counts = AndroidHost.counts();
		machine.setAnswering(false);

		// The unanswered reset broadcasts count 0, which must clear app.bolConnect and show a
		// toast.
		tap(control, R.id.button_reset);

		assertEquals(Arrays.asList(0), counts);
		assertFalse(app.bolConnect);
		assertEquals("\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void controlAndSettingsKeepOneReceiverAndReleaseItWhenClosed() {
		Activity control = open(R.id.home_button_machioncontrol);
		// Repeated taps and two releases of the seek bar must leave one receiver per screen. close
		// runs pause, stop and destroy, which must unregister it.
		tap(control, R.id.button_reset);
		tap(control, R.id.button_move_up);
		Activity settings = open(R.id.home_button_setmachion);
		SeekBar lowPower = settings.findViewById(R.id.sbar_low_light);
		shadowOf(lowPower).getOnSeekBarChangeListener().onStopTrackingTouch(lowPower);
		shadowOf(lowPower).getOnSeekBarChangeListener().onStopTrackingTouch(lowPower);

		assertEquals(1, AndroidHost.receivers(MachineControlActivity.MyReceiver.class));
		assertEquals(1, AndroidHost.receivers(SetMachineActivity.MyReceiver.class));
		host.close(control);
		host.close(settings);
		assertEquals(0, AndroidHost.receivers(MachineControlActivity.MyReceiver.class));
		assertEquals(0, AndroidHost.receivers(SetMachineActivity.MyReceiver.class));
	}

	@Test
	public void settingsShowTheMachineAndSendTheLowPower() {
		// drawmode is set before the screen opens, so the screen must start with the gray option
		// checked.
		app.drawmode = 1;
		Activity settings = open(R.id.home_button_setmachion);
		assertEquals(machine.firmware, ((TextView) settings.findViewById(R.id.tview_machion_fir)).getText().toString());
		assertEquals(machine.model, ((TextView) settings.findViewById(R.id.tview_machion_type)).getText().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.draw_mode_gray)).isChecked());
		SeekBar lowPower = settings.findViewById(R.id.sbar_low_light);
		// The low-power bar starts at the value the machine reported on connecting.
		assertEquals(Integer.parseInt(machine.lowPower), lowPower.getProgress());

		// The radio buttons write drawmode straight into the app: black gives 0 and gray gives 1.
		settings.findViewById(R.id.draw_mode_black).performClick();
		assertEquals(0, app.drawmode);
		settings.findViewById(R.id.draw_mode_gray).performClick();
		assertEquals(1, app.drawmode);

		lowPower.setProgress(20);
		shadowOf(lowPower).getOnSeekBarChangeListener().onStopTrackingTouch(lowPower);
		host.run();
		assertEquals("20", app.strLaserLowPower);
		// Releasing the bar sends E33 with the new low power 20 as its fourth field. The app and
		// the machine both end up holding "20".
		assertEquals("E33,0,3000,20,0,3200", machine.commands().get(machine.commands().size() - 1));
		assertEquals("20", machine.lowPower);
	}
}
