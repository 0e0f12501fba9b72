/*
 * Robolectric tests that launch the home screen through AndroidHost and check its unconnected
 * state: the link text, the icon's source resource and the application's bolConnect flag. They
 * also check that the three home buttons only show a toast and start no activity, and that the
 * screen registers one MyReceiver however often the link is tapped, then drops it once closed.
 */
package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensTheUnconnectedHomeScreen() {
		TabFirstActivity home = new AndroidHost().launch();

		TextView link = home.findViewById(R.id.blue_tooth_connect);
		assertEquals(home.getString(R.string.blue_tooth_unconnect), link.getText().toString());
		// Checks which resource id the drawable was created from, through its Robolectric shadow,
		// rather than comparing pixels.
		assertEquals(R.drawable.blue_tooth_unconnect,
				shadowOf(((android.widget.ImageView) home.findViewById(R.id.blue_tooth_connect_image)).getDrawable())
						.getCreatedFromResId());
		assertFalse(((MainApplication) home.getApplication()).bolConnect);
	}

	@Test
	public void homeButtonsAskForAConnectionFirst() {
		TabFirstActivity home = new AndroidHost().launch();

		for (int id : new int[] {R.id.home_button_machioncontrol, R.id.home_button_setmachion, R.id.home_button_begindraw}) {
			// Reset on each pass so the latest toast is this button's and not one left by the
			// previous id.
			ShadowToast.reset();
			home.findViewById(id).performClick();
			assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void theHomeScreenKeepsOneReceiverAndReleasesItWhenClosed() {
		AndroidHost host = new AndroidHost();
		TabFirstActivity home = host.launch();

		home.findViewById(R.id.blue_tooth_connect).performClick();
		// A second tap must not register a second receiver, as the count of 1 below shows.
		home.findViewById(R.id.blue_tooth_connect).performClick();
		assertEquals(1, AndroidHost.receivers(TabFirstActivity.MyReceiver.class));
		host.close(home);
		assertEquals(0, AndroidHost.receivers(TabFirstActivity.MyReceiver.class));
	}
}
