package com.bravano.vvportal.logs;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches every uncaught exception of the app: it writes the time, the app version, the device
 * and the stack trace to a new file in the error log folder (CrashLogIntentService uploads that
 * folder later) and then hands the exception on to the handler that was the default before, so
 * the system still reports the crash and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	/** Installs the handler once; later calls return the installed instance. */
	public static synchronized CrashHandler getInstanceAndInit() {
		if (instance == null) {
			instance = new CrashHandler();
			instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			writeCrashLog(thread, throwable);
		} catch (Throwable e) {
			// Writing the log must never hide the crash itself.
			LogTool.error(e);
		}

		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	private void writeCrashLog(Thread thread, Throwable throwable) throws Exception {
		File dir = FileTool.getErrorLogDir();
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}

		Date now = new Date();
		String fileName = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".log";
		File logFile = new File(dir, fileName);

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8"));
		try {
			writer.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now));
			MyApplication app = MyApplication.instance;
			if (app != null) {
				writer.println("package=" + app.getPackageName());
				try {
					PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
					writer.println("versionName=" + info.versionName);
					writer.println("versionCode=" + info.versionCode);
				} catch (Exception e) {
					LogTool.error(e);
				}
			}
			writer.println("brand=" + Build.BRAND);
			writer.println("manufacturer=" + Build.MANUFACTURER);
			writer.println("model=" + Build.MODEL);
			writer.println("device=" + Build.DEVICE);
			writer.println("product=" + Build.PRODUCT);
			writer.println("fingerprint=" + Build.FINGERPRINT);
			writer.println("release=" + Build.VERSION.RELEASE);
			writer.println("sdk=" + Build.VERSION.SDK_INT);
			writer.println("thread=" + (thread != null ? thread.getName() : ""));
			writer.println();
			throwable.printStackTrace(writer);
		} finally {
			writer.close();
		}
	}
}
