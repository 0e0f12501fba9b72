/*
 * Robolectric tests of the application's picture slots. They cover the default size a new picture
 * gets from the ruler, how copies between slots, the copy buffer and each other keep separate
 * bitmaps and carry start X, and how the whole active bitmap's size follows from canvas size and
 * dpi.
 */
package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureSlotsTest {
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	private static Bitmap picture(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	@Test
	public void newPicturesTakeHalfTheRulerAlongTheirLongerSide() {
		app.SetRulerX(100);
		app.SetRulerY(80);
		app.PictureArrayCreate(0, picture(400, 200, 0xFF000000));
		app.PictureArrayCreate(1, picture(200, 400, 0xFF000000));

		// The longer side gets half the ruler on its axis and the other side keeps the ratio:
		// 400x200 gives X 100/2 = 50 and Y 25, 200x400 gives Y 80/2 = 40 and X 20.
		assertEquals(50, app.GetPictureArraySizeX(0), 0);
		assertEquals(25, app.GetPictureArraySizeY(0), 0);
		assertEquals(20, app.GetPictureArraySizeX(1), 0);
		assertEquals(40, app.GetPictureArraySizeY(1), 0);
	}

	@Test
	public void copiesGetTheirOwnBitmap() {
		app.PictureArrayCreate(0, picture(4, 4, 0xFFFFFFFF));
		app.SetPictureArrayStartX(0, 7);
		app.ArraytoCopy(0);
		app.GetPictureArrayImage(0).setPixel(0, 0, 0xFF000000);
		app.CopytoArray(1);
		app.GetPictureArrayImage(1).setPixel(0, 0, 0xFFFF0000);
		app.CopyXtoY(1, 2);
		app.GetPictureArrayImage(2).setPixel(0, 0, 0xFF0000FF);
		app.CopytoArray(3);

		// Slot 3 still reads white because the copy buffer was taken before slot 0 turned black.
		// Start X 7 reaches slot 2 via the buffer and slot 1.
		assertEquals(0xFF000000, app.GetPictureArrayImage(0).getPixel(0, 0));
		assertEquals(0xFFFF0000, app.GetPictureArrayImage(1).getPixel(0, 0));
		assertEquals(0xFF0000FF, app.GetPictureArrayImage(2).getPixel(0, 0));
		assertEquals(0xFFFFFFFF, app.GetPictureArrayImage(3).getPixel(0, 0));
		assertEquals(7, app.GetPictureArrayStartX(2), 0);
	}

	@Test
	public void wholeActiveBitmapIsTheCanvasTimesDpi() {
		app.setCavasWidth(20.55);
		app.setCavasHeight(10);
		app.Setdpi(10);
		app.OnCreateWholeActiveBitmap();

		// 20.55 × 10 = 205.5 is cut to 205 pixels wide; 10 × 10 gives 100 high.
		assertEquals(205, app.GetWholeActiveBitmap().getWidth());
		assertEquals(100, app.GetWholeActiveBitmap().getHeight());
	}
}
