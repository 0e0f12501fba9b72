package com.norvalia.EasyEngrave;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as Android does and prints what the home screen
 * shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		TabFirstActivity home = new AndroidHost().launch();
		System.out.println("首页: " + ((TextView) home.findViewById(R.id.blue_tooth_connect)).getText());
	}
}
