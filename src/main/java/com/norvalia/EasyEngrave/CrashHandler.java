/*
 * Records each uncaught exception's stack trace to the log and appends it to crash.log in the
 * app's files directory, then passes the exception to the handler that was the default before
 * init. getInstance returns the single shared handler. init must run before a crash, because
 * uncaughtException reads the context that init stores.
 */
package com.norvalia.EasyEngrave;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：记录异常堆栈（日志及应用文件目录下的 crash.log），再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// 再次初始化时不能把自己当作原来的处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// The handler is saved before it is replaced so the crash can be handed on. It may be
			// null, and then the crash is only recorded.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Log.e(TAG, trace.toString());
		// Append mode keeps earlier traces in crash.log. A write failure is only logged, so the
		// handing on below still runs.
		try (FileWriter writer = new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true)) {
			writer.write(trace.toString());
		} catch (IOException e) {
			Log.e(TAG, "crash.log", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
