/*
 * Checks that CrashHandler, once installed, writes an uncaught exception's message into crash.log
 * and hands the same exception type to the previous default handler.
 */
package com.norvalia.EasyEngrave;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Test
	public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A recording handler becomes the previous default, so init saves it and the thread's
		// crash reaches it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("engraver crashed");
			});
			thread.start();
			// The default handler runs on the dying thread, so it has finished before join
			// returns.
			thread.join();

			assertSame(IllegalStateException.class, handedOn[0].getClass());
			File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("engraver crashed"));
		} finally {
			// The JVM-wide default is restored so later tests keep their own handler.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
