/*
 * Static helpers shared across the app: number parsing and money formatting, lookup tables of
 * screens, audit types and table names, a device id, AES keyed from a seed, chart renderer
 * presets, sales line totals, and the app update flow. checkAppUpdate asks the user, fetches a
 * download URL over SOAP on a worker thread and passes it to downloadApk. downloadApk streams the
 * package into a file and opens the installer. Both post UI work through runOnUiThread, so they
 * need an Activity as context. Text formatting shares one static StringBuilder under a lock, and
 * toBigDecimal and toInt fall back to zero or a given default on unparsable input.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fensatra.t1fx.activity.Audit_list;
import com.fensatra.t1fx.activity.BaseScanActivity;
import com.fensatra.t1fx.activity.Bussiness_Doc_Search;
import com.fensatra.t1fx.activity.Customer_Manage;
import com.fensatra.t1fx.activity.Daily_Report;
import com.fensatra.t1fx.activity.GoodsManage;
import com.fensatra.t1fx.activity.MainActivity;
import com.fensatra.t1fx.activity.MemberShipSearch;
import com.fensatra.t1fx.activity.MembersBirthday;
import com.fensatra.t1fx.activity.MyService;
import com.fensatra.t1fx.activity.NegativeStore;
import com.fensatra.t1fx.activity.NowStockSearch;
import com.fensatra.t1fx.activity.Orders_Search;
import com.fensatra.t1fx.activity.OutTimePay;
import com.fensatra.t1fx.activity.OutTimeRec;
import com.fensatra.t1fx.activity.Purchase_List;
import com.fensatra.t1fx.activity.Ranking;
import com.fensatra.t1fx.activity.Report;
import com.fensatra.t1fx.activity.SalesDetailSearch;
import com.fensatra.t1fx.activity.ShelfLife;
import com.fensatra.t1fx.activity.Stock_down;
import com.fensatra.t1fx.activity.Stock_up;
import com.fensatra.t1fx.activity.Warnning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {

	/**
	 * Accepts an optional minus, then digits with an optional fraction or a fraction alone, then
	 * an optional exponent; used with matches(), so the whole text must fit: "-1.5", ".5", "5."
	 * and "1e3" pass, while "1,000" and "" fail.
	 */
	final static Pattern decimalPattern = Pattern.compile("^-?(\\d+(\\.\\d*)?|\\.\\d+)([Ee][+-]?\\d+)?");
	/**可带负号的1到10位整数*/
	public final static Pattern intPattern = Pattern.compile("^-?[0-9]{1,10}");

	//获取当前全部表名
	final static Deque<String> tableNames = new ArrayDeque();
	/**
	 * Scratch buffer shared by every formatDecimalText call; it is only touched inside
	 * synchronized(builder) and is cleared before each reuse.
	 */
	final static StringBuilder builder = new StringBuilder();

	/**
	 * 解析表示真值的对象（Boolean、1、true、是）
	 */
	public static boolean isTrue(Object obj) {
		// Null gives false and a Boolean is used as is. Anything else is true when it reads as the
		// integer 1 (a Double 1.9 truncates to 1), is the text "true" in any case, or is exactly
		// "是", so "yes" or "2" give false.
		boolean isTrue = false;
		if (obj != null) {
			if (obj instanceof Boolean)
				isTrue = (boolean) obj;
			else
				isTrue = 1 == toIntOrZero(obj) || "true".equals(String.valueOf(obj).toLowerCase()) || "是".equals(String.valueOf(obj));
		}
		return isTrue;
	}

	/**
	 * 按金额精度格式化小数为字符串
	 *
	 * @param n 需要格式化的Decimal类型或者double
	 * @return 格式化小数后的字符串
	 */
	public static String formatDecimal(Object n) {
		//统一格式化
		return formatDecimalText(n, BillUtils.moneyScale, false);
	}

	/**
	 * @see #formatDecimalText(Object, int, boolean)
	 */
	public static String formatDecimal(Object n, int point) {
		//统一格式化
		return formatDecimalText(n, point, false);
	}

	/**
	 * Returns the MD5 of chars only when chars is non-empty, not made only of '0' characters, and
	 * hashes to the stored uid; otherwise null, which lets getDeviceUniqueId try the next
	 * identifier.
	 */
	private static String matchMd5(String chars, String uid) {
		String IMEI_MD5 = null;
		if (!BillUtils.isEmptyValue(chars) && !isAllZeros(chars) && md5(chars).equals(uid))
			IMEI_MD5 = md5(chars);
		return IMEI_MD5;
	}

	/**预警及功能名称与界面的映射*/
	private static final Map<String, Class<? extends Activity>> activityMap = new HashMap();

	/**
	 * Filled on the first call and returned as the same shared map afterwards; warning names map
	 * to their screens and short codes to function screens, and both order-warning names open
	 * Purchase_List.
	 */
	public static Map<String, Class<? extends Activity>> getActivityMap() {
		if (activityMap.size() > 0)
			return activityMap;
		activityMap.put("超期应付款", OutTimePay.class);
		activityMap.put("超期应收款", OutTimeRec.class);
		activityMap.put("保质期报警", ShelfLife.class);
		activityMap.put("上限报警", Stock_up.class);
		activityMap.put("下限报警", Stock_down.class);
		activityMap.put("过生日会员查询", MembersBirthday.class);
		activityMap.put("负库存报警", NegativeStore.class);
		activityMap.put("进货订单报警", Purchase_List.class);
		activityMap.put("销售订单报警", Purchase_List.class);

		activityMap.put("sh", Audit_list.class);

		activityMap.put("yj", Warnning.class);
		activityMap.put("ph", Ranking.class);
		activityMap.put("bb", Report.class);
		activityMap.put("kh", Customer_Manage.class);
		activityMap.put("sp", GoodsManage.class);
		activityMap.put("dd", Orders_Search.class);
		activityMap.put("rb", Daily_Report.class);
		activityMap.put("yw", Bussiness_Doc_Search.class);
		activityMap.put("kc", NowStockSearch.class);
		activityMap.put("xs", SalesDetailSearch.class);
		activityMap.put("vip", MemberShipSearch.class);
		return activityMap;
	}

	/**
	 * Context must be an Activity, since results are posted with runOnUiThread and the exit paths
	 * call setResult and finish. Confirming starts the URL lookup; declining ends the screen with
	 * result -1 after clearing PermissionLoader's cache.
	 */
	public static void checkAppUpdate(final Context context, final String version) {
		DialogUtil.showConfirmDialog(context, "当前应用版本和服务器不匹配，是否更新？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The blocking loader exists only on BaseScanActivity, so other Activities get no
				// spinner; each result branch below dismisses it the same way.
				if (context instanceof BaseScanActivity)
					((BaseScanActivity) context).showBlockingLoading();
				new Thread() {

					public void run() {
						super.run();
						org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject("http://tempuri.org/", "GetAppDownUrl");
						request.addProperty("appVer", version);
						org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(100);
						envelope.bodyOut = request;
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						// The service host comes from the updateaddress preference, with a
						// built-in default host, and the path is always FeedBack.asmx; the request
						// carries the app version as appVer.
						org.ksoap2.transport.HttpTransportSE htppTranstation = new org.ksoap2.transport.HttpTransportSE("http://" + PreferenceManager.getDefaultSharedPreferences(context).getString("updateaddress", "service.example") + "/FeedBack.asmx");
						// A failed call is only logged, and the check below then decides from
						// whatever bodyIn holds.
						try {
							htppTranstation.call("http://tempuri.org/GetAppDownUrl", envelope);
						} catch (Exception e) {
							e.printStackTrace();
						}
						org.ksoap2.serialization.SoapObject object = (org.ksoap2.serialization.SoapObject) envelope.bodyIn;
						// The first response property is the download URL; a missing or empty one
						// takes the failure branch with its alert.
						if (object != null && !BillUtils.isEmptyValue(object.getProperty(0)) && context != null) {
							final String downloadUrl = object.getProperty(0).toString();
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (context instanceof BaseScanActivity)
										((BaseScanActivity) context).dismissLoading();
									CommonUtil.downloadApk(context, downloadUrl);
								}
							});
						} else if (context != null) {
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (context instanceof BaseScanActivity)
										((BaseScanActivity) context).dismissLoading();
									DialogUtil.showAlert(context, "获取下载地址失败", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// Only MainActivity quits after a failed lookup, by
											// stopping MyService, clearing PermissionLoader's
											// cache and finishing with result -1; other screens
											// just close the alert.
											if (context instanceof MainActivity) {
												Intent serviceIntent = new Intent(context, MyService.class);
												serviceIntent.putExtra("isexit", true);
												context.stopService(serviceIntent);//关闭service
												PermissionLoader.clearCache();
												Intent intent = new Intent();
												((Activity) context).setResult(-1, intent);
												((Activity) context).finish();
											}
										}
									});
								}
							});
						}
					}
				}.start();
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Here the service is told to exit through startService with isexit set, unlike
				// the failure paths, which call stopService.
				Intent serviceIntent = new Intent(context, MyService.class);
				serviceIntent.putExtra("isexit", true);
				context.startService(serviceIntent);//通知service退出
				PermissionLoader.clearCache();
				Intent intent = new Intent();
				((Activity) context).setResult(-1, intent);
				((Activity) context).finish();
			}
		});
	}

	/**
	 * 统一设置图表属性
	 *
	 * @param renderer 渲染对象
	 */
	public static void styleChartDefault(org.achartengine.renderer.XYMultipleSeriesRenderer renderer) {
		// Preset with axes, grid and legend hidden, white background and margins, built-in zoom
		// buttons, panning and zooming on both axes, 20-point labels and X labels at a 180 degree
		// angle; external zoom stays off.
		renderer.setShowAxes(false);
		//设置图形的背景色
		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(Color.WHITE);
		//设置是否显示内置缩放控件
		renderer.setZoomButtonsVisible(true);
		//设置可以拖动时内置缩放控件的缩放颜色
		renderer.setMarginsColor(Color.WHITE);
		//设置是否可以缩放图表
		renderer.setZoomEnabled(true);
		//设置是否对图表进行缩放
		renderer.setExternalZoomEnabled(false);
		//设置X轴和Y轴的标签是否显示
		renderer.setPanEnabled(true, true);
		//设置坐标轴的标签是否显示
		renderer.setZoomEnabled(true, true);
		//设置标签字体的大小
		renderer.setLabelsTextSize(20);
		//刻度和标签偏斜的角度
		renderer.setXLabelsAngle(180f);
		renderer.setShowGridX(false);
		renderer.setShowGridY(false);
		//设置是否显示图表下部的缩放比例图标
		renderer.setShowLegend(false);
		//设置图表显示时的缩放比例
		renderer.setFitLegend(false);
	}

	/**
	 * 判断是否是有效的手机号码
	 *
	 * @param mobiles
	 * @return
	 */
	public static boolean isPhoneNumber(String mobiles) {
		// Eleven-digit mobile numbers: a listed three-digit prefix then eight digits (after 15 any
		// digit but 4), or 170 followed by 0, 5 or 9 and seven digits; "13812345678" passes and
		// "15412345678" fails.
		String res = "^(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7}";

		Pattern p = Pattern.compile(res);

		return mobiles != null && p.matcher(mobiles).matches();
	}

	/**
	 * 加密全部数据
	 *
	 * @param src  要加密的数据
	 * @param seed 密钥种子
	 * @return 加密后的数据，失败返回null
	 */
	public static byte[] aesEncrypt(byte[] src, byte[] seed) {
		// Returns null on any failure. The key is the 16-byte MD5 of seed, so it is AES-128 and
		// identical for identical seeds, which is what lets aesDecrypt with the same seed reverse
		// the result.
		byte[] encrypted = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom random;
			if (android.os.Build.VERSION.SDK_INT >= 17)
				random = SecureRandom.getInstance("SHA1PRNG");
			else
				random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(seed);
			kgen.init(128, random);
			SecretKey skey = kgen.generateKey();
			// The key comes from the seed itself: a seeded SHA1PRNG is not repeatable on newer
			// providers (OpenSSL's), so the generated key differed on every call.
			byte[] raw = MessageDigest.getInstance("MD5").digest(seed);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// Plain "AES" leaves mode and padding to the provider default; aesDecrypt asks for the
			// same name, and the two must keep matching.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encrypted;
	}

	/**
	 * 解密全部数据
	 *
	 * @param encrypted 加密的数据
	 * @param seed      密钥种子
	 * @return 解密后的数据，失败返回null
	 */
	public static byte[] aesDecrypt(byte[] encrypted, byte[] seed) {
		//加密时使用的原密钥
		byte[] raw = null;
		// Key derivation mirrors aesEncrypt step for step, so data decrypts only with the seed
		// used to encrypt it; any exception, such as one from a wrong seed or damaged data in
		// doFinal, yields null.
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom random;
			if (android.os.Build.VERSION.SDK_INT >= 17)
				random = SecureRandom.getInstance("SHA1PRNG");
			else
				random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(seed);
			kgen.init(128, random);
			SecretKey skey = kgen.generateKey();
			raw = MessageDigest.getInstance("MD5").digest(seed);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			encrypted = cipher.doFinal(encrypted);

		} catch (Exception e) {
			e.printStackTrace();
			// Reset because encrypted still holds the caller's input, which must not come back as
			// if it were plaintext.
			encrypted = null;
		}
		return encrypted;
	}

	/**
	 * 按照默认值尝试解析Int值
	 */
	public static int toInt(Object obj, int value) {
		// A Number is truncated by intValue (3.9 gives 3); other objects are parsed only when
		// their text is an optional minus and 1 to 10 digits, so "12.0", " 5" or null keep the
		// default.
		if (obj instanceof Number)
			value = ((Number) obj).intValue();
		else if (isInteger(obj))
			value = Integer.parseInt(obj.toString());
		return value;
	}

	/**
	 * 获取多分隔符的第一段
	 */
	public static String firstSegment(String value) {
		// Cuts at the first ASCII comma; the full-width comma is tried only when no ASCII comma
		// exists, so "a，b,c" gives "a，b". Text without either comma comes back whole.
		int index = value.indexOf(',');
		if (index < 0)
			index = value.indexOf("，");
		if (index >= 0)
			value = value.substring(0, index);
		return value;
	}

	/**
	 * 获取审核类型名称和本地数字相对应的map(注意顺序)
	 */
	public static Map<String, String> getAuditTypeMap() {
		// A new LinkedHashMap each call, so callers iterate in exactly the order the entries are
		// put below.
		Map<String, String> auditMap = new LinkedHashMap();
		auditMap.put("进货订单", "audit1");
		auditMap.put("销售订单", "audit2");
		auditMap.put("进货单", "audit3");
		auditMap.put("销售单", "audit6");
		auditMap.put("进货退货单", "audit4");
		auditMap.put("销售退货单", "audit7");
		auditMap.put("销售换货单", "audit8");
		auditMap.put("同价调拨单", "audit9");
		auditMap.put("收款单", "audit11");
		auditMap.put("付款单", "audit12");
		auditMap.put("现金费用单", "audit13");
		auditMap.put("一般费用单", "audit14");
		auditMap.put("盘点采集单", "audit21");
		return auditMap;
	}

	/**
	 * 统一设置交替图表属性
	 *
	 * @param renderer 渲染对象
	 */
	public static void styleChartAlternate(org.achartengine.renderer.XYMultipleSeriesRenderer renderer) {
		// Preset with axes, ticks, labels and grid shown in black, Y labels right-aligned, Y label
		// count 0 and X label count 8, scroll mode off, and zoom on both axes turned off by the
		// two-argument call after the one-argument one.
		renderer.setShowAxes(true);
		//设置图形的背景色
		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(Color.WHITE);
		//设置是否显示内置缩放控件
		renderer.setZoomButtonsVisible(true);
		//设置可以拖动时内置缩放控件的缩放颜色
		renderer.setMarginsColor(Color.WHITE);
		//设置是否可以缩放图表
		renderer.setZoomEnabled(true);
		//设置是否对图表进行缩放
		renderer.setExternalZoomEnabled(false);
		//在page界面下，设置显示缩放按钮
		renderer.setInScroll(false);
		//设置X轴和Y轴的标签是否显示
		renderer.setZoomEnabled(false, false);
		//设置是否运行显示x轴标签
		renderer.setShowLabels(true);
		//标签颜色
		renderer.setShowTickMarks(true);
		//设置字体缩放值
		renderer.setYLabels(0);
		//设置标签字体的大小
		renderer.setXLabels(8);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		//设置坐标轴刻度字体颜色
		renderer.setYLabelsColor(0, Color.BLACK);
		//设置坐标轴字体颜色
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setAxesColor(Color.BLACK);
		//显示网格标线
		renderer.setShowGrid(true);
		//设置是否显示整体图标轴
		renderer.setShowAxes(true);
	}

	/**
	 * 判断一个对象是否可以转换为带小数位（可带负号、可为科学计数法）的数字
	 *
	 * @param obj 需要比较的对象
	 * @return 是否为带小数点的带符号数字
	 */
	public static boolean isDecimal(Object obj) {
		// Tests String.valueOf(obj), so a Double printed as "1.0E10" still passes through the
		// exponent part; null gives false.
		return obj != null && decimalPattern.matcher(String.valueOf(obj)).matches();
	}

	/**
	 * 按照默认值0尝试解析Int值
	 */
	public static int toIntOrZero(Object obj) {
		return toInt(obj, 0);
	}

	/**
	 * True for text made only of '0' characters and also for the empty string, since the loop
	 * never runs.
	 */
	private static boolean isAllZeros(String str) {
		boolean flag = true;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '0') {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * 判断一个对象是否是可以转换为10位内的不带小数位（可带负号）数字和0
	 *
	 * @param obj 需要比较的对象
	 * @return 是否为无小数带符号数字
	 */
	private static boolean isInteger(Object obj) {
		// Matches the printed text, so a Double 5.0 ("5.0") fails while a Long 5 ("5") passes.
		return obj != null && intPattern.matcher(String.valueOf(obj)).matches();
	}

	/**类型为5、0、3时返回2，否则返回1*/
	public static int mapTypeCode(int typeId) {
		// Any other value, negatives included, gives 1.
		int type = 1;
		if (typeId == 5 || typeId == 0 || typeId == 3) {
			type = 2;
		}
		return type;
	}

	/**
	 * 使用IMSI，IMEI，MAC地址生成设备唯一ID（MD5）
	 *
	 * @param context 上下文
	 * @return String 设备唯一ID
	 */
	public static String getDeviceUniqueId(Context context) {
		//MD5后唯一ID
		String deviceId;
		// A stored Uid is honoured first. IMSI, then IMEI, then the Wi-Fi MAC are hashed and
		// compared with it, so the id stays the same while its source is still readable, even if
		// an earlier identifier appears later. Without a match, the first non-empty, not-all-zero
		// identifier in that order is hashed. Nothing here stores the result, and null comes back
		// when no identifier is usable.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String uid = sharedPreferences.getString("Uid", "");//已保存的UId（MD5值）
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);//使用TelelpyhonyManager获取设备IMEI
		WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();//WIFi MAC地址
		String imsi = tm.getSubscriberId();
		String imei = tm.getDeviceId();
		String IMEI_MD5 = matchMd5(imsi, uid);
		if (TextUtils.isEmpty(IMEI_MD5))
			IMEI_MD5 = matchMd5(imei, uid);
		if (TextUtils.isEmpty(IMEI_MD5))
			IMEI_MD5 = matchMd5(mac, uid);
		if (TextUtils.isEmpty(IMEI_MD5)) {
			if (!TextUtils.isEmpty(imsi) && !isAllZeros(imsi))
				IMEI_MD5 = md5(imsi);
			else if (!TextUtils.isEmpty(imei) && !isAllZeros(imei))
				IMEI_MD5 = md5(imei);
			else if (!TextUtils.isEmpty(mac) && !isAllZeros(mac))
				IMEI_MD5 = md5(mac);
		}
		deviceId = IMEI_MD5;
		return deviceId;
	}

	/**
	 * 格式化数值字符串
	 *
	 * @param noDeciamls 是否不要保留小数点，true则不保留位数，false则精度不够的显示point位小数
	 */
	public static String formatDecimalText(Object n, int point, boolean noDeciamls) {
		// Empty input gives "0" or "0.00"; a BigDecimal is rounded half-up to point places and
		// trimmed; text passing isDecimal is handled below; anything else gives "".
		String formatValue;
		if (BillUtils.isEmptyValue(n))
			formatValue = noDeciamls ? "0" : "0.00";
		else if (n instanceof BigDecimal) {
			formatValue = trimTrailingZeros(((BigDecimal) n).setScale(point, RoundingMode.HALF_UP).toString(), noDeciamls);
		} else if (isDecimal(n)) {
			// The lock guards the shared builder. Exponent form is expanded first, so "1e3"
			// becomes "1000" and then "1000.00".
			synchronized (builder) {
				//科学计数法的数字转为十进制格式
				if (String.valueOf(n).toLowerCase().contains("e"))
					n = toBigDecimal(n).toPlainString();
				int dinx = n.toString().indexOf('.');
				String str = n.toString();
				// A leading point gets a zero: ".5" becomes "0.5" and, when point is above 1,
				// "0.50" through the padding branch.
				if (dinx == 0) {
					builder.delete(0, builder.length());
					builder.append('0');
					builder.append(n);
					str = builder.toString();
					dinx = str.indexOf('.');
				}
				// A trailing point is dropped, so "5." is handled like "5" and becomes "5.00", or
				// "5" with noDeciamls.
				if (dinx == str.length() - 1) {
					str = str.substring(0, str.length() - 1);
					dinx = str.indexOf('.');
				}
				// With no fraction, two zero decimals are appended whatever point is, unless
				// noDeciamls is set.
				if (dinx == -1) {
					builder.delete(0, builder.length());
					builder.append(str);
					if (!noDeciamls)
						builder.append(".00");
					str = builder.toString();
				} else {
					/*位数不够时补0，比如100.0显示为100.00*/
					if ((str.length() - dinx) < 3 && point > 1) {
						// One fraction digit with point above 1 is padded to two: "100.0" gains
						// one zero and becomes "100.00". With noDeciamls the loop adds nothing and
						// "100.0" is kept.
						builder.delete(0, builder.length());
						builder.append(str);
						for (int i = 0; !noDeciamls && i < dinx + 3 - str.length(); i++) {
							builder.append('0');
						}
						str = builder.toString();
					} else if ((str.length() - dinx - 1) <= point) {
						str = trimTrailingZeros(str, noDeciamls);
					} else {
						// Too many digits: round half-up to point places, strip zeros, then trim.
						// "1.23456" with point 2 gives "1.23", "2.5001" gives "2.5", and "100.004"
						// gives "100" and then "100.00".
						BigDecimal bigDecimal = toBigDecimal(str);
						if (bigDecimal.scale() > point)
							bigDecimal = bigDecimal.setScale(point, RoundingMode.HALF_UP).stripTrailingZeros();
						str = trimTrailingZeros(bigDecimal.toPlainString(), noDeciamls);
					}
				}
				formatValue = str;
			}
		} else
			formatValue = "";
		return formatValue;
	}

	/**
	 * Hashes the text's bytes in the platform default charset into 32 lowercase hex digits,
	 * padding bytes below 16 with a 0 (0x0a gives "0a"); if MD5 is unavailable the result is "".
	 */
	public static String md5(String string) {
		String result = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			byte[] b = md5.digest();
			StringBuilder sb = new StringBuilder();
			int i2;
			for (byte aB : b) {
				i2 = aB & 0xff;
				if (i2 < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i2));
			}
			result = sb.toString();
		} catch (NoSuchElementException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**优先取第一个返回第一个非空分段*/
	public static String firstNonEmpty(String first, String second) {
		// Only first segments count: a first value of ",x" has an empty segment, so the segment of
		// second is returned even when that is empty too.
		String segment = firstSegment(first);
		if (segment.isEmpty())
			return firstSegment(second);
		else
			return segment;
	}

	/**截断小数部分尾部无意义的0*/
	private static String trimTrailingZeros(String str, boolean noDecimals) {
		// Without a point, ".00" is appended unless noDecimals is set. With a point, trailing '0'
		// and '.' characters are cut, but never past a stop: two digits after the point normally,
		// so "1.500" gives "1.50" and "3.0" stays "3.0". With noDecimals the stop sits just before
		// the point, so "100.00" gives "100" and "1.50" gives "1.5".
		int dindex = str.indexOf(".");
		int len = str.length() - 1;
		if (dindex != -1) {
			//去除尾部不必要的0
			if (noDecimals)
				dindex--;
			else
				dindex += 2;//保留两位小数
			char c = str.charAt(len);
			while ((c == '0' || c == '.') && len > dindex) {
				c = str.charAt(--len);
			}
			str = str.substring(0, len + 1);
		} else if (!noDecimals)
			str += ".00";
		return str;
	}

	/**尝试转换为Decimal类型，若失败则返回0*/
	public static BigDecimal toBigDecimal(Object obj) {
		// A BigDecimal comes back as the same instance. Anything else goes through String.valueOf,
		// so null (read as "null"), blank text or "1,000" all become ZERO.
		BigDecimal decimal;
		if (obj instanceof BigDecimal)
			decimal = (BigDecimal) obj;
		else {
			try {
				decimal = new BigDecimal(String.valueOf(obj));
			} catch (Exception e) {
				decimal = BigDecimal.ZERO;
			}
		}
		return decimal;
	}

	/**尝试转换为Decimal类型，若失败则返回0，并且按照指定精度，四舍五入规则*/
	public static BigDecimal toBigDecimalScaled(Object obj, int scale) {
		// Half-up: "2.345" with scale 2 gives 2.35, and "abc" gives 0.00.
		return toBigDecimal(obj).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 获取全部表名
	 */
	@TargetApi(9)
	public static Deque<String> getTableNames() {
		// Every call clears and refills the one shared deque under its lock, so callers always get
		// the same instance, holding the names in the order listed.
		synchronized (tableNames) {
			tableNames.clear();
			if (tableNames.isEmpty()) {
				tableNames.add("ZTlist");
				tableNames.add("UserList");
				tableNames.add("UserPower");
				tableNames.add("UserModule");
				tableNames.add("products");
				tableNames.add("ProdAddition");
				tableNames.add("Units");
				tableNames.add("UnitAddress");
				tableNames.add("Employees");
				tableNames.add("Departments");
				tableNames.add("StorHouses");
				tableNames.add("SystemInformation");
				tableNames.add("SystemDecimal");
				tableNames.add("PirceFieldMap");
				tableNames.add("StorHouseAuthorize");
				tableNames.add("UnitAuthorize");
				tableNames.add("DepartmentAuthorize");
				tableNames.add("ProductAuthorize");
				tableNames.add("CashBankAuthorize");
				tableNames.add("RecAccounts");
				tableNames.add("PayAccounts");
				tableNames.add("VipCards");
				tableNames.add("VIPCardProdJF");
				tableNames.add("VIPCardProddis");
				tableNames.add("TJSalesAdv");
				tableNames.add("TJSalesAdvList");
				tableNames.add("TJSalesAdvUnits");
				tableNames.add("TJStorHouse");
				tableNames.add("SetPriceSystem");
				tableNames.add("ProductStorePrice");
				tableNames.add("UnitPricelogInfo");
				tableNames.add("StorPricelogInfo");
				tableNames.add("StorageInfo");
				tableNames.add("QuotePriceLogInfo");
				tableNames.add("StorTrayRelation");
				tableNames.add("ProductStorTrayRelation");
				tableNames.add("StorageListP");
				tableNames.add("Tray");
				tableNames.add("CostAuthorize");
				tableNames.add("companyinfo");
			}
			return tableNames;
		}
	}

	/**销售列表汇总计算*/
	public static Map<String, BigDecimal> summarizeSales(List<Map<String, String>> list) {
		// Rows whose ListID reads below zero are skipped; a missing or non-numeric ListID counts
		// as 0 and is included, and missing numeric fields add zero.
		Map<String, BigDecimal> data = new HashMap();
		BigDecimal number = BigDecimal.ZERO;
		BigDecimal totalmoney = BigDecimal.ZERO;
		BigDecimal incTaxmoney = BigDecimal.ZERO;
		BigDecimal totaldismoney = BigDecimal.ZERO;
		BigDecimal gifsmoney = BigDecimal.ZERO;
		BigDecimal yanhuonum = BigDecimal.ZERO;
		BigDecimal goodscount = BigDecimal.ZERO;
		BigDecimal cosmoney = BigDecimal.ZERO;
		boolean notEmpty = false;
		for (Map<String, String> itemData : list) {
			if (toIntOrZero(itemData.get("ListID")) >= 0) {
				// Gift lines add discounted unit price times quantity to gifsmoney and stay out of
				// the money totals, but their quantity, inspected quantity and line count still
				// add up.
				if (isTrue(itemData.get("赠品"))) {
					gifsmoney = gifsmoney.add(toBigDecimal(itemData.get("折后单价")).multiply(toBigDecimal(itemData.get("数量"))));
				} else {
					/*非赠品才计入金额合计*/
					totaldismoney = totaldismoney.add(toBigDecimal(itemData.get("折后金额")));
					totalmoney = totalmoney.add(toBigDecimal(itemData.get("金额")));
					// The rate is a percentage divided to BillUtils.amountScale decimals; with a
					// scale of at least 2, an amount of 200 at rate 13 adds 200 × 1.13 = 226 to
					// incTaxmoney.
					BigDecimal goodsTaxMoney = toBigDecimal(itemData.get("税率")).divide(BigDecimal.valueOf(100.0), BillUtils.amountScale, RoundingMode.HALF_UP);
					incTaxmoney = incTaxmoney.add(toBigDecimal(itemData.get("折后金额")).multiply(goodsTaxMoney.add(BigDecimal.ONE)));
					cosmoney = cosmoney.add(toBigDecimal(itemData.get("成本金额")));
				}
				number = number.add(toBigDecimal(itemData.get("数量")));
				yanhuonum = yanhuonum.add(toBigDecimal(itemData.get("验货数量")));
				goodscount = goodscount.add(BigDecimal.ONE);
				notEmpty = true;
			}
		}
		data.put("number", number);
		data.put("totaldismoney", totaldismoney);
		data.put("incTaxmoney", incTaxmoney);
		data.put("gifsmoney", gifsmoney);
		data.put("totalmoney", totalmoney);
		data.put("yanhuonum", yanhuonum);
		data.put("goodscount", goodscount);
		data.put("cosmoney", cosmoney);
		// ishave is 1 when at least one row was counted and -1 otherwise, as for an empty list,
		// where every total stays zero.
		if (notEmpty)
			data.put("ishave", BigDecimal.ONE);
		else
			data.put("ishave", BigDecimal.valueOf(-1));
		return data;
	}

	/**
	 * Last whole percentage shown, shared by all downloads; the worker thread writes it and the
	 * posted UI runnable reads it.
	 */
	static int downloadProgress=0;
	public static void downloadApk(final Context context, final String downloadUrl) {
		// A null context does nothing; any other context must be an Activity for the runOnUiThread
		// calls.
		if (context != null) {
			final ProgressDialog dialog = new ProgressDialog(context);
			//设置水平进度条样式
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("正在下载更新");
			dialog.show();
			new Thread() {

				public void run() {
					super.run();
					try {
						// The package goes to app.apk at the root of the app's external files
						// directory and replaces the previous file on each download.
						final File apkFile = new File(context.getExternalFilesDir(""), "app.apk");
						//打开请求
						URL url = new URL(downloadUrl);
						URLConnection conn = url.openConnection();
						// Eight seconds to connect and three minutes per read; a timeout is an
						// IOException and ends in the failure alert.
						conn.setConnectTimeout(8000);
						conn.setReadTimeout(180 * 1000);
						conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
						conn.setRequestProperty("connection", "Keep-Alive");
						conn.setRequestProperty("Charsert", "UTF-8");
						conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,ja;q=0.6,en;q=0.4,zh-TW;q=0.2");
						//获得文件大小
						int filesize = conn.getContentLength();
						//获得文件流
						InputStream inStream = conn.getInputStream();
						int len;
						byte[] buffer = new byte[1024];
						//持有一个输出流
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Bytes read so far; the whole package is held in memory and written to
						// the file only after the stream ends.
						int SpeedSum = 0;
						try {
						// Percent is computed in long arithmetic so SpeedSum × 100 cannot
						// overflow, and the UI is posted only when it changes: 512000 of 1024000
						// bytes gives 50. An unknown length of -1 leaves the bar unchanged.
						while ((len = inStream.read(buffer)) > 0) {
							//和总进度相加
							SpeedSum += len;
							//读到缓冲流
							bos.write(buffer, 0, len);
							//和文件的完整度对比
							if (filesize > 0 && SpeedSum * 100L / filesize != downloadProgress) {
								//进度变化时更新进度条
								downloadProgress = (int) (SpeedSum * 100L / filesize);
								((Activity) context).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dialog.setProgress(downloadProgress);
									}
								});
							}
						}
						} finally {
							//关闭流
							inStream.close();
						}
						bos.close();
						//获得缓冲流的数据
						byte[] temp = bos.toByteArray();
						//输入到apkFile文件
						FileOutputStream outStream = new FileOutputStream(apkFile);
						try {
							outStream.write(temp);
							//写入文件并且关闭输出流
							outStream.flush();
						} finally {
							outStream.close();
						}
						// The installer opens only if the file exists. Its URI comes from the
						// FileProvider whose authority is the package name plus ".fileprovider",
						// and the read grant lets the installer open it.
						if (apkFile.exists()) {
							new FileInputStream(apkFile).close();
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									// a file: Uri may not leave the app (API 24+): the installer reads it through the FileProvider
									intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile), "application/vnd.android.package-archive");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									context.startActivity(intent);
								}
							});
						}
					} catch (final IOException e) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Download or write failures show an alert, and confirming it runs
								// the same MainActivity-only exit as a failed URL lookup in
								// checkAppUpdate.
								DialogUtil.showAlert(context, "下载失败", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										if (context instanceof MainActivity) {
											Intent serviceIntent = new Intent(context, MyService.class);
											serviceIntent.putExtra("isexit", true);
											context.stopService(serviceIntent);//关闭service
											PermissionLoader.clearCache();
											Intent intent = new Intent();
											((Activity) context).setResult(-1, intent);
											((Activity) context).finish();
										}
									}
								});
							}
						});
						e.printStackTrace();
					} finally {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Posted from finally, so the progress dialog is dismissed however
								// the try ends, including after the failure alert is posted.
								dialog.dismiss();
							}
						});
					}
				}
			}.start();
		}
	}

	/**拷贝文件，如果目标文件已存在则替换；异常原样抛出*/
	public static void copyFile(File src, File tar) throws IOException {
		// An existing target is deleted first, and one that cannot be deleted aborts with
		// IOException before src is opened; data is copied in 256-byte chunks and both streams are
		// closed even on failure.
		try {
			if (tar.exists()) {
				if (!tar.delete()) {
					throw new IOException("无法删除已存在的目标文件");
				}
			}
			byte[] mbyte = new byte[0x100];
			InputStream is = new FileInputStream(src);
			try {
				FileOutputStream os = new FileOutputStream(tar);
				try {
					int readCount;
					while ((readCount = is.read(mbyte)) >= 0) {
						os.write(mbyte, 0, readCount);
					}
					os.flush();
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		} catch (Throwable thrown) {
			// Any Throwable, unchecked ones included, is rethrown unchanged rather than wrapped.
			throw sneakyThrow(thrown);
		}
	}

	/**写入错误日志*/
	public static void writeErrorLog(File file, Throwable throwable) {
		// Builds the entry in memory, then appends it to file in one write, so earlier entries are
		// kept. An entry is the time as yyyy-MM-dd HH:mm:ss, a line with " cause ", the message, a
		// space and the localized message, then one stack frame per line. An IOException is only
		// logged.
		try {
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			PrintStream mpw = new PrintStream(fos);
			//时间
			mpw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			mpw.append("\n");
			fos.write(" cause ".getBytes());
			if (throwable.getMessage() != null)
				fos.write(throwable.getMessage().getBytes());
			fos.write(" ".getBytes());
			if (throwable.getLocalizedMessage() != null)
				fos.write(throwable.getLocalizedMessage().getBytes());
			mpw.append("\n");
			//错误堆栈
			for (StackTraceElement element : throwable.getStackTrace()) {
				// Frames whose class name contains "java." are left out, which drops java.* frames
				// but keeps javax.* and android.* ones.
				if (element.getClassName().contains("java."))
					continue;
				mpw.append(element.toString());
				mpw.append('\n');
			}
			byte[] bytes = fos.toByteArray();
			FileOutputStream writer = new FileOutputStream(file, true);
			try {
				writer.write(bytes);
				writer.flush();
			} finally {
				writer.close();
			}
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 统一设置图表属性
	 *
	 * @param renderer 渲染对象
	 */
	public static void styleChartTheme(org.achartengine.renderer.XYMultipleSeriesRenderer renderer) {
		//设置图形的背景色
		renderer.setApplyBackgroundColor(false);
		// Preset with labels hidden, one X and one Y label, ticks shown, Y labels tilted -30
		// degrees and right-aligned, black axes and external zoom on. The renderer must already
		// hold a series renderer, because the last call reads index 0.
		renderer.setBackgroundColor(Color.WHITE);
		//设置是否显示内置缩放控件
		renderer.setZoomButtonsVisible(true);
		//设置可以拖动时内置缩放控件的缩放颜色
		renderer.setMarginsColor(Color.WHITE);
		//设置是否可以缩放图表
		renderer.setZoomEnabled(true);
		//设置是否对圆表进行缩放
		renderer.setExternalZoomEnabled(true);
		//设置X轴和Y轴的标签是否显示
		renderer.setPanEnabled(true, true);
		//设置坐标轴的标签是否显示
		renderer.setZoomEnabled(true, true);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		//设置是否运行显示x轴标签
		renderer.setShowLabels(false);
		//标签颜色
		renderer.setShowTickMarks(true);
		//设置字体缩放值
		renderer.setYLabels(1);
		//设置标签字体的大小
		renderer.setXLabels(1);
		//设置坐标轴刻度字体颜色
		renderer.setYLabelsColor(0, Color.BLACK);
		//设置坐标轴字体颜色
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAngle(-30f);
		renderer.setAxesColor(Color.BLACK);
		renderer.getSeriesRendererAt(0).setShowLegendItem(false);
	}

	/**
	 * 检测数值是否超过14位精度
	 *
	 * @param value
	 * @return
	 */
	public static <T extends Comparable<T>> boolean exceedsPrecision(T value) {
		return exceedsPrecision(value, 14);
	}

	/**
	 * 检测设置是否超高精度
	 *
	 * @param value     比较值
	 * @param precision 精度（整数+小数）
	 */
	public static <T extends Comparable<T>> boolean exceedsPrecision(T value, int precision) {
		// Precision is read from the formatted text, whose kept decimals count: a Long
		// 1234567890123 formats as "1234567890123.00" with precision 15 and exceeds 14, while a
		// 12-digit integer gives exactly 14. Unformattable values become "" and then zero, which
		// never exceeds.
		return toBigDecimal(formatDecimal(value)).precision() > precision;
	}

	/**
	 * 数值是否超出允许范围：大于10亿或者整数+小数位数超过14位
	 *
	 * @param value       待校验值
	 * @param context     上下文
	 * @param showMessage 是否展示提示
	 * @param <T>
	 * @return 超出范围返回true；参数为空值或者转换出错返回false。
	 */
	public static <T extends Comparable<T>> boolean checkValueRange(T value, Context context, boolean showMessage) {
		// Null gives false, as does any exception during the checks. Values above 1e9, compared as
		// a double, return true first, so 1e9 itself passes. The precision test then runs on the
		// BigDecimal, and unparsable text, already turned into zero, passes both tests.
		boolean outOfRange = true;
		if (value != null) {
			try {
				BigDecimal decimal = toBigDecimal(value);
				if (decimal.doubleValue() > 1e9) {
					if (showMessage)
						DialogUtil.showToast(context, "数值超过系统允许最大值");
					return outOfRange;
				}
				if (exceedsPrecision(decimal)) {
					if (showMessage)
						DialogUtil.showToast(context, "数值+小数位超过系统允许最大位数");
					return outOfRange;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**不声明即抛出受检异常*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure turns the cast into a no-op, so the original Throwable propagates without a
		// checked-exception declaration; the RuntimeException return type only lets callers write
		// throw sneakyThrow(t).
		throw (T) thrown;
	}
}
