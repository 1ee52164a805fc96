/*
 * Holds process-wide session settings in static fields and tracks the running BaseScanActivity
 * instances. onCreate loads the settings from the default SharedPreferences, starts the
 * PrintThread singleton and installs a handler for uncaught exceptions. That handler saves the
 * form data of a BaseOrderAdd on top and reopens either the top screen or Login. It then appends a
 * report to crash.log and kills the process. After onCreate the preference values, not the field
 * initializers, are in effect.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.PrintThread;

import app.data.DataLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 包含本系统一些全局数据的顶层 Application 类。
 */
public class BaseApplication extends Application {
	/**
	 * Set from the "File" preference; setting it also resets the HTTP loaders of the activities
	 * ApiFactory returns.
	 */
	private static File fileDir;

	public static boolean isReady() {
		return true;
	}

	public static boolean isProduction() {
		return false;
	}

	public static void setIgnoredFlag(boolean flag) {
	}

	private static String ztName = "cnsubMBDB";
	private static String uid = "119";
	private static String userName, empName;
	private static String proName = "T1CM";
	private static String ptCode;
	/**
	 * Overwritten in onCreate through setBaseUrl, which adds the scheme.
	 */
	private static String baseUrl = "http://server.example";
	private static Date customDate;
	private static int platformId;
	private static int userId = 1;
	private static boolean demoMode = true;
	private static boolean offlineMode = false;
	private static boolean platformMode = false;
	/**
	 * Created in onCreate, so addActivity, removeActivity and the crash handler need onCreate to
	 * have run; the last entry is treated as the top screen.
	 */
	private List<BaseScanActivity> activities;

	public void addActivity(BaseScanActivity activity) {
		activities.add(activity);
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		BaseApplication.baseUrl = "http://" + baseUrl;
	}

	public static File getFileDir() {
		return fileDir;
	}

	public static void setFileDir(File fileDir) {
		BaseApplication.fileDir = fileDir;

		// Each of these activities gets a new two-slot DataLoader array whenever the file
		// directory changes.
		List<BaseScanActivity> list = ApiFactory.getActivities();
		if (!BillUtils.isEmptyValue(list))
			for (BaseScanActivity ac : list) {
				ac.setHttpTasks(new DataLoader[2]);
			}
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		BaseApplication.userName = userName;
	}

	public static String getUid() {
		return uid;
	}

	public static void setUid(String uid) {
		BaseApplication.uid = uid;
	}

	public static void setUserId(int userId) {
		BaseApplication.userId = userId;
	}

	public static String getPtCode() {
		return ptCode;
	}

	public static void setPtCode(String ptCode) {
		BaseApplication.ptCode = ptCode;
	}

	public static String getZtName() {
		return ztName;
	}

	public static void setZtName(String ztName) {
		BaseApplication.ztName = ztName;
	}

	public static String getEmpName() {
		return empName;
	}

	public static void setEmpName(String empName) {
		BaseApplication.empName = empName;
	}

	public static String getProName() {
		return proName;
	}

	public static void setProName(String proName) {
		BaseApplication.proName = proName;
	}

	/** The user id sent with requests (1 in demo mode). Not getUserId: Context has its own. */
	public static int getEffectiveUserId() {
		return isDemoMode() ? 1 : userId;
	}

	public static Date getCustomDate() {
		// Null means no custom date is set, and the current time is returned as a new Date on each
		// call.
		return customDate != null ? customDate : new Date();
	}

	public static void setCustomDate(Date customDate) {
		BaseApplication.customDate = customDate;
	}

	public static int getPlatformId() {
		return platformId;
	}

	public static void setPlatformId(int platformId) {
		BaseApplication.platformId = platformId;
	}

	public static boolean isDemoMode() {
		return demoMode;
	}

	public static void setDemoMode(boolean demoMode) {
		BaseApplication.demoMode = demoMode;
	}

	public static boolean isOfflineMode() {
		return offlineMode;
	}

	public static void setOfflineMode(boolean offlineMode) {
		BaseApplication.offlineMode = offlineMode;
	}

	public static boolean isPlatformOrDemo() {
		// True when either platform mode or demo mode is on.
		return platformMode || demoMode;
	}

	public static void setPlatformMode(boolean platformMode) {
		BaseApplication.platformMode = platformMode;
	}

	/** 最后一个 Activity 记录。 */
	public static String lastActivityName;

	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化已启动的 Activity 集合。
		activities = new ArrayList<BaseScanActivity>();

		// Each setting falls back to the default given here when its key is missing; some of these
		// defaults differ from the field initializers.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		BaseApplication.setUid(sp.getString("Uid", "119"));
		BaseApplication.setZtName(sp.getString("Ztname", "SUBsjys"));
		BaseApplication.setUserName(sp.getString("username", "demo"));
		BaseApplication.setProName(sp.getString("Proname", "T1CM"));
		BaseApplication.setUserId(sp.getInt("UserId", 1));
		BaseApplication.setIgnoredFlag(sp.getBoolean("Isbs", false));
		BaseApplication.setPlatformId(sp.getInt("ID", 0));
		BaseApplication.setDemoMode(sp.getBoolean("isdemo", false));
		BaseApplication.setOfflineMode(sp.getBoolean("offlinemode", false));
		BaseApplication.setPtCode(sp.getString("PTCODE", ""));
		// An empty "File" value gives a File with an empty path.
		BaseApplication.setFileDir(new File(sp.getString("File", "")));
		BaseApplication.setPlatformMode(sp.getBoolean("platform", false));
		BaseApplication.setBaseUrl(sp.getString("neturladd", "203.0.113.10:32021"));
		BaseApplication.setEmpName(sp.getString("empname", ""));

		// Runs once per process, since Application.onCreate runs once per process.
		PrintThread.getInstance().start();

		// 捕获异常。
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					// With more than two tracked activities the top one is restored; with two or
					// fewer the app starts again at Login.
					if (activities.size() > 2) {
						// 保存当前现场以便恢复现场。
						Activity activity = activities.get(activities.size() - 1);
						if (activity instanceof BaseOrderAdd) {
							Bundle data = ((BaseOrderAdd) activity).getBundle();
							// The file name joins account name, user name, the bundle's
							// ordertypeid (1 if missing) and "cacheData", so "A", "b" and type 5
							// give "Ab5cacheData".
							if (data != null)
								BillUtils.writeBundleFile(
										new File(getFilesDir(), String
												.valueOf(BaseApplication.getZtName() + BaseApplication.getUserName()
														+ data.getInt("ordertypeid", 1) + "cacheData")), data);
						}

						// The top screen is not relaunched when its class equals lastActivityName,
						// the class this handler recorded on an earlier run.
						if (!activity.getClass().getName().equals(lastActivityName)) {
							Intent intent = new Intent(BaseApplication.this, activity.getClass());
							intent.putExtras(activity.getIntent());
							// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
							// Application context, not from an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(BaseApplication.this, Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					// 保存错误日志。
					File file = new File(getExternalCacheDir() == null ? getCacheDir() : getExternalCacheDir(),
							"crash.log");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(bos);
					// Each report starts with a yyyy-MM-dd HH:mm:ss timestamp.
					ps.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
					ps.append("\n");

					bos.write("cause  ".getBytes());
					// The message is written when present; otherwise the full stack trace goes in
					// its place.
					if (ex.getMessage() != null) {
						ps.write(ex.getMessage().getBytes());
					} else {
						ex.printStackTrace(ps);
					}

					bos.write(" ".getBytes());
					if (ex.getLocalizedMessage() != null) {
						bos.write(ex.getLocalizedMessage().getBytes());
					}
					ps.append("\n");
					// Each stack frame follows on its own line as class, method and line number.
					StackTraceElement[] traceElements = ex.getStackTrace();
					for (StackTraceElement line : traceElements) {
						ps.append("class name");
						ps.append(line.getClassName());
						ps.append(" medhod name ");
						ps.append(line.getMethodName());
						ps.append(" line number ");
						ps.append(String.valueOf(line.getLineNumber()));
						ps.append("\n");
					}

					// Memory figures are Runtime byte counts: maximum heap, current heap size and
					// free heap.
					bos.write("\n max memeory ".getBytes());
					bos.write(String.valueOf(Runtime.getRuntime().maxMemory()).getBytes());
					bos.write("\n used memeory ".getBytes());
					bos.write(String.valueOf(Runtime.getRuntime().totalMemory()).getBytes());
					bos.write("\n free memeory ".getBytes());
					bos.write(String.valueOf(Runtime.getRuntime().freeMemory()).getBytes());

					// Names every activity still tracked at the time of the crash.
					for (Activity rec : activities) {
						bos.write(rec.getClass().getName().getBytes());
						bos.write(" is running\n".getBytes());
					}

					byte[] bytes = bos.toByteArray();
					// Opened in append mode, so earlier reports stay in crash.log.
					FileOutputStream fos = new FileOutputStream(file, true);
					fos.write(bytes);
					fos.flush();
					fos.close();
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ex.printStackTrace();

					// 记录最后活跃的 Activity。
					if (!activities.isEmpty())
						lastActivityName = activities.get(activities.size() - 1).getClass().getName();
					activities.clear();

					// 直接退出进程。
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			}
		});
	}

	public List<BaseScanActivity> getActivities() {
		return activities;
	}

	public void removeActivity(Activity activity) {
		// An activity that is not in the list is left alone by List.remove.
		activities.remove(activity);
	}
}
