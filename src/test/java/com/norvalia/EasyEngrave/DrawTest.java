/*
 * Robolectric tests of the drawing screen: the speed and power bars, the black or gray preview,
 * engraving and downloading a picture, pausing, stopping, and a job whose command goes unanswered.
 * Each test places one striped picture on the whole active bitmap with drawPicture and taps a
 * button. For jobs that run in the background, the test then polls with await until a command, a
 * broadcast count or a notification appears. The test compares the machine's commands after the
 * two connection commands, and the raw packages it received, with what the picture should produce.
 */
package com.norvalia.EasyEngrave;

import static com.norvalia.EasyEngrave.AndroidHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import engraver.EngraverMachine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawTest {
	/**
	 * All three colours are opaque. GRAY has 0x96 in each channel, between black and white.
	 */
	private static final int BLACK = 0xFF000000, GRAY = 0xFF969696, WHITE = 0xFFFFFFFF;
	private final AndroidHost host = new AndroidHost();
	private EngraverMachine machine;
	private MainApplication app;
	private BeginDrawActivity draw;
	private List<Integer> counts;

	@Before
	public void openTheDrawingScreen() {
		machine = AndroidHost.pairMachine();
		TabFirstActivity home = host.launch();
		app = (MainApplication) home.getApplication();
		home.findViewById(R.id.home_button_begindraw).performClick();
		draw = (BeginDrawActivity) host.open(home);
		// Counts are recorded only from here on, so the connection's broadcast is not among them.
		counts = AndroidHost.counts();
	}

	/** The picture's pattern: black, mid gray and white stripes. */
	private static int colour(int x, int y) {
		// Stripes are three pixels wide and move one colour every two rows. For example, (0,0) is
		// black, (3,0) is gray and (3,2) is white.
		return new int[] {BLACK, GRAY, WHITE}[(x / 3 + y / 2) % 3];
	}

	/** Places one picture and draws it onto the whole active bitmap, as the editor does. */
	private void drawPicture(int dpi, double width, double height, double x, double y, double sizeX, double sizeY) {
		app.setCavasWidth(width);
		app.setCavasHeight(height);
		app.Setdpi(dpi);
		app.OnCreateWholeActiveBitmap();
		// The picture bitmap is sized in pixels, so 30x120 at dpi 2 gives 60x240.
		app.PictureArrayCreate(0, Bitmap.createBitmap((int) (sizeX * dpi), (int) (sizeY * dpi), Bitmap.Config.ARGB_8888));
		app.SetPictureArrayStartX(0, x);
		app.SetPictureArrayStartY(0, y);
		app.SetPictureArraySizeX(0, sizeX);
		app.SetPictureArraySizeY(0, sizeY);
		app.setTotalPicture(1);
		// Bounds are cast after multiplying. With dpi 2, x 5 and sizeX 30, pixels 10 to 69 are
		// painted, which matches E20,10,10,60,240 in the engraving test.
		for (int py = (int) (y * dpi); py < (int) ((y + sizeY) * dpi); py++) {
			for (int px = (int) (x * dpi); px < (int) ((x + sizeX) * dpi); px++) {
				app.GetWholeActiveBitmap().setPixel(px, py, colour(px, py));
			}
		}
	}

	/** What the machine received after the connection's E32,0 and E04. */
	private List<String> job() {
		List<String> commands = machine.commands();
		// Index 2 skips the two commands sent on connecting.
		return commands.subList(2, commands.size());
	}

	private void tap(int id) {
		draw.findViewById(id).performClick();
		host.run();
	}

	private String text(int id) {
		return ((TextView) draw.findViewById(id)).getText().toString();
	}

	private String notification(String key) {
		Notification notification = shadowOf(host.service()).getLastForegroundNotification();
		// Returns null until the service has posted a foreground notification.
		return notification == null ? null : notification.extras.getCharSequence(key).toString();
	}

	/** Records each text that the view shows from now on. */
	private List<String> texts(int id) {
		List<String> texts = new ArrayList<>();
		((TextView) draw.findViewById(id)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The stride equals the width, so the pixels come back packed row after row.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private static int[] shown(Dialog dialog) {
		return pixels(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_preview)).getDrawable()).getBitmap());
	}

	/**
	 * Checks that the packages hold exactly the picture's black pixels in the box of the E20
	 * command, read as the service writes them: even rows left to right, odd rows right to left,
	 * one bit a pixel, most significant first; an even row that ends inside a byte leaves the
	 * rest of that byte, and as many bits at the start of the next, as padding.
	 */
	private static void assertPackagesHoldThePicture(List<byte[]> packages, String e20) {
		String[] box = e20.split(",");
		// The E20 fields after the command name are read as x, y, width and height of the box.
		int x0 = Integer.parseInt(box[1]), y0 = Integer.parseInt(box[2]);
		int w = Integer.parseInt(box[3]), h = Integer.parseInt(box[4]);
		int k = 0;
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++, k++) {
				int x = x0 + (r % 2 == 0 ? c : w - 1 - c);
				// Bit k is in package k/512, byte k%512/8, shifted 7-k%8. For example, k=600 is
				// package 1, byte 11, shift 7.
				boolean burn = (packages.get(k / 512)[k % 512 / 8] >> (7 - k % 8) & 1) == 1;
				assertEquals("pixel " + x + "," + (y0 + r), colour(x, y0 + r) == BLACK, burn);
			}
			if (r % 2 == 0 && k % 8 != 0) {
				// For example, an even row of 60 pixels that starts at k=0 ends at k=60, which is
				// 4 bits into a byte. Adding 2*(8-4)=8 moves k to 68.
				k += 2 * (8 - k % 8);
			}
		}
		// The last package goes out whatever it holds, even after a full one
		assertEquals(k / 512 + 1, packages.size());
	}

	@Test
	public void speedAndPowerBarsSetTheLaserAndAreSentAgainWhileEngraving() {
		EditText speed = draw.findViewById(R.id.etext_laser_speed);
		EditText power = draw.findViewById(R.id.etext_laser_power);
		SeekBar speedBar = draw.findViewById(R.id.sbar_laser_speed);
		SeekBar powerBar = draw.findViewById(R.id.sbar_laser_power);
		assertEquals(7000, app.LaserSpeed);
		assertEquals(100, app.LaserPower);
		assertEquals("7000", speed.getText().toString());
		// The bar reads 6500 for a speed of 7000, and progress 2000 gives 2500, so the speed is
		// the progress plus 500.
		assertEquals(6500, speedBar.getProgress());
		assertEquals(100, powerBar.getProgress());

		speedBar.setProgress(2000);
		powerBar.setProgress(60);
		assertEquals(2500, app.LaserSpeed);
		assertEquals("2500", speed.getText().toString());
		assertEquals(60, app.LaserPower);
		// The power field shows a percentage, while app.LaserPower holds the plain 60.
		assertEquals("60%", power.getText().toString());

		drawPicture(2, 60, 130, 5, 5, 30, 120);
		tap(R.id.begin_draw);
		tap(R.id.pause_goon);
		// E14 marks the pause. The speed set while paused, 3000+500, goes out on resume as E15,
		// S60 and F3500.
		await(() -> machine.commands().contains("E14"));
		int paused = machine.commands().size();
		speedBar.setProgress(3000);
		shadowOf(speedBar).getOnSeekBarChangeListener().onStopTrackingTouch(speedBar);
		tap(R.id.pause_goon);
		await(() -> !app.isDraw);

		assertEquals(Arrays.asList("S60", "F2500"), job().subList(0, 2));
		assertEquals(Arrays.asList("E15", "S60", "F3500"), machine.commands().subList(paused, paused + 3));
	}

	@Test
	public void previewShowsTheBlackOrGrayPicture() {
		// Without a picture, the preview opens no dialog.
		tap(R.id.imagepreview);
		assertNull(ShadowDialog.getLatestDialog());
		drawPicture(2, 60, 30, 5, 5, 30, 20);
		app.setYuZhi(100);

		tap(R.id.imagepreview);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar threshold = dialog.findViewById(R.id.black_yuzhi);
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, threshold.getVisibility());
		assertEquals(100, threshold.getProgress());
		int[] at100 = shown(dialog);
		// The dialog shows ChangetoBlack of the whole bitmap. Releasing the threshold bar stores
		// 200 and redraws, so the shown pixels change.
		assertArrayEquals(pixels(draw.ChangetoBlack(app.GetWholeActiveBitmap())), at100);
		threshold.setProgress(200);
		shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
		assertEquals(200, app.getYuZhi());
		assertArrayEquals(pixels(draw.ChangetoBlack(app.GetWholeActiveBitmap())), shown(dialog));
		assertFalse(Arrays.equals(at100, shown(dialog)));
		dialog.findViewById(R.id.image_preview_ok).performClick();
		assertFalse(dialog.isShowing());

		app.drawmode = 1;
		tap(R.id.imagepreview);
		dialog = ShadowDialog.getLatestDialog();
		// In gray mode (drawmode 1), the threshold bar is hidden and ChangetoGray's result is
		// shown.
		assertEquals(View.GONE, dialog.findViewById(R.id.black_yuzhi).getVisibility());
		assertArrayEquals(pixels(draw.ChangetoGray(app.GetWholeActiveBitmap())), shown(dialog));
		dialog.findViewById(R.id.image_preview_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void engravingSendsThePictureAndFollowsTheJobToTheEnd() {
		drawPicture(2, 60, 130, 5, 5, 30, 120);

		List<String> shown = texts(R.id.begin_draw);

		tap(R.id.begin_draw);
		// The notification, the final broadcast and the button text arrive separately from the
		// background job, so each is awaited.
		await(() -> "雕刻完成".equals(notification(Notification.EXTRA_TITLE)));
		await(() -> counts.contains(4) && shown.contains("开始雕刻"));

		assertEquals(Arrays.asList("停止雕刻", "开始雕刻"), shown);
		// The job broadcasts 5 and then 4, and the end-of-job waits key on 4.
		assertEquals(Arrays.asList(5, 4), counts);
		assertFalse(app.isDraw);
		assertEquals("100%", notification(Notification.EXTRA_TEXT));
		List<String> job = job();
		// E20,10,10,60,240 is the painted box in pixels: 5*2, 5*2, 30*2 and 120*2.
		assertEquals(Arrays.asList("S100", "F7000", "E06,0", "E20,10,10,60,240"), job.subList(0, 4));
		int e22 = job.indexOf("E22");
		// Exactly 120 E32,14 must come before E22, and only E32,14 may follow it, with at least
		// one.
		assertEquals(Collections.nCopies(120, "E32,14"), job.subList(4, e22));
		assertEquals(Collections.nCopies(job.size() - e22 - 1, "E32,14"), job.subList(e22 + 1, job.size()));
		assertTrue(job.size() > e22 + 1);
		// The gray bitmap must be null once the job has ended.
		assertNull(app.WholeGrayBitmap);
		assertPackagesHoldThePicture(machine.packages, job.get(3));
	}

	@Test
	public void engravingAndSendingNeedAConnectionAndAPicture() {
		// The first taps come with no picture, and the later ones with a picture but bolConnect
		// false. None of them may send a command or a broadcast.
		tap(R.id.begin_draw);
		tap(R.id.senddata);
		drawPicture(2, 60, 30, 5, 5, 30, 20);
		app.bolConnect = false;
		tap(R.id.begin_draw);
		tap(R.id.senddata);

		assertEquals(Arrays.asList(), job());
		assertEquals(Arrays.asList(), counts);
	}

	@Test
	public void tappingEngraveAgainStopsTheJob() {
		drawPicture(2, 60, 130, 5, 5, 30, 120);

		tap(R.id.begin_draw);
		// Tapping a second time while engraving must make E16 the last command with no E22. The
		// screen keeps one receiver until it is closed.
		tap(R.id.begin_draw);
		await(() -> !app.isDraw);

		assertEquals("开始雕刻", text(R.id.begin_draw));
		List<String> job = job();
		assertEquals("E16", job.get(job.size() - 1));
		assertFalse(job.contains("E22"));
		assertEquals(1, AndroidHost.receivers(BeginDrawActivity.MyReceiver.class));
		host.close(draw);
		assertEquals(0, AndroidHost.receivers(BeginDrawActivity.MyReceiver.class));
	}

	@Test
	public void aJobWhoseCommandGoesUnansweredEndsSoEngravingCanStartAgain() {
		drawPicture(2, 60, 30, 5, 5, 30, 20);
		machine.setAnswering(false);
		tap(R.id.begin_draw);
		// The unanswered job must clear isDraw, so that the next tap starts a new job instead of
		// stopping one.
		await(() -> !app.isDraw);
		machine.setAnswering(true);
		counts.clear();

		tap(R.id.begin_draw);
		await(() -> counts.contains(4));

		assertEquals(Arrays.asList(5, 4), counts);
		assertEquals(Arrays.asList("S100", "F7000", "E06,0"), job().subList(0, 3));
	}

	@Test
	public void pauseWaitsUntilResumed() {
		// With no job running, pause changes neither the button text nor isPausle.
		tap(R.id.pause_goon);
		assertEquals("暂停", text(R.id.pause_goon));
		assertFalse(app.isPausle);
		drawPicture(2, 60, 130, 5, 5, 30, 120);

		tap(R.id.begin_draw);
		await(() -> machine.commands().contains("E32,14"));
		tap(R.id.pause_goon);
		assertEquals("继续", text(R.id.pause_goon));
		await(() -> machine.commands().contains("E14"));
		int paused = machine.commands().size();
		// The test sleeps 300 ms to check that no command is sent while paused.
		LockSupport.parkNanos(300_000_000);
		assertEquals(paused, machine.commands().size());
		assertEquals("正在雕刻", notification(Notification.EXTRA_TITLE));
		assertTrue(notification(Notification.EXTRA_TEXT).matches("\\d+%"));

		tap(R.id.pause_goon);
		assertEquals("暂停", text(R.id.pause_goon));
		await(() -> !app.isDraw);

		List<String> commands = machine.commands();
		// Only one E14 is sent, and on resume E15 is the first command after it.
		assertEquals(1, Collections.frequency(commands, "E14"));
		assertEquals("E15", commands.get(paused));
		assertTrue(commands.contains("E22"));
	}

	@Test
	public void sendingTheJobDownloadsItByDpiThenEngravingCanStart() {
		// Each pair holds a dpi and the value it must send in E04: 10 gives 2, 16 gives 0 and 20
		// gives 1.
		for (int[] dpi : new int[][] {{10, 2}, {16, 0}, {20, 1}}) {
			drawPicture(dpi[0], 10, 10, 1, 1, 6, 4);
			int before = machine.commands().size();
			// The earlier packages and command count are noted so each pass checks only its own
			// download.
			List<byte[]> packages = new ArrayList<>(machine.packages);
			counts.clear();

			List<String> shown = texts(R.id.senddata);

			tap(R.id.senddata);
			await(() -> counts.contains(7) && shown.contains("下传数据"));

			assertEquals(Arrays.asList("正在下传，请勿动", "下传数据"), shown);
			// For example, at dpi 10 the picture at (1,1) sized 6x4 gives E20,10,10,60,40.
			String e20 = "E20," + dpi[0] + "," + dpi[0] + "," + 6 * dpi[0] + "," + 4 * dpi[0];
			List<String> commands = machine.commands();
			// A download is framed by E23 and E24, with E22 after the picture data.
			assertEquals(Arrays.asList("E23", "S100", "F7000", "E06,0", "E04," + dpi[1], e20, "E22", "E24"),
					commands.subList(before, commands.size()));
			assertPackagesHoldThePicture(machine.packages.subList(packages.size(), machine.packages.size()), e20);
		}

		List<String> shown = texts(R.id.begin_draw);
		tap(R.id.begin_draw);
		await(() -> counts.contains(4) && shown.contains("开始雕刻"));
		assertEquals(Arrays.asList("停止雕刻", "开始雕刻"), shown);
		List<String> commands = machine.commands();
		// Engraving afterwards uses the last picture placed, at dpi 20, so it sends
		// E20,20,20,120,80 after the last E24.
		assertEquals(Arrays.asList("S100", "F7000", "E06,0", "E20,20,20,120,80"),
				commands.subList(commands.lastIndexOf("E24") + 1, commands.lastIndexOf("E24") + 5));
	}
}
