package com.norvalia.EasyEngrave;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: pairs the engraver's stand-in, launches the app under Robolectric as Android
 * does and prints what the home screen shows, and the machine's model and firmware. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Run under Robolectric only to have Android. It asserts nothing.
	 */
	@Test
	public void start() {
		// Pairs before launch, so the machine is in place when the home screen comes up.
		AndroidHost.pairMachine();
		TabFirstActivity home = new AndroidHost().launch();
		MainApplication app = (MainApplication) home.getApplication();
		System.out.println("首页: " + ((TextView) home.findViewById(R.id.blue_tooth_connect)).getText());
		System.out.println("机器型号: " + app.strMachineModel + ", 固件版本: " + app.strFirmwareVision);
	}
}
