/*
 * Runs as a single background thread with its own Looper and turns numbered Message commands into
 * Bluetooth printer work: pairing, discovery, closing the socket, sending raw text or bytes, and
 * composing ESC/POS receipts. A caller first runs print() on its own thread, which loads view
 * permissions, content templates and the layout (section lines, copies, charset, line width) from
 * SharedPreferences or resource defaults into the shared fields. It then sends message 101 with
 * the order Bundle; the handler totals the order into that bundle, connects the RFCOMM socket and
 * writes the receipt built by printReceipt through writeSectionLines and writeItemRows. printOrder
 * chooses between this Bluetooth path and a cloud print request sent over HTTP. Success and error
 * notices reach the status listener on the main thread through notifyError.
 */
package app.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import app.bill.HttpConnectCapture;
import app.data.DataCallback;
import app.callback.MessageListener;
import app.order.OrderData;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.BaseScanActivity;
import com.fensatra.t1fx.activity.BlueToothPrinterSet;
import com.fensatra.t1fx.activity.BluetoothMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  打印线程
 */
public class PrintThread extends  Thread
{
    //region  实体
    private final static PrintThread instance ;
    /**
     * Receives each notifyError call on the main thread; a call with a null exception is a
     * completion notice, not an error, and when no listener is set the notice is dropped.
     */
    private MessageListener statusListener;
    /**
     * The RFCOMM connection to remoteDevice; null means not connected, so the print commands
     * reconnect lazily when they find it null.
     */
    private BluetoothSocket socket;
    /**
     * Created in run() on this thread's Looper, so it stays null until the thread has been started
     * and run() has begun.
     */
    private  Handler handler;
    /**
     * Chosen by setRemoteDevice from a MAC address; the print commands do nothing useful while it
     * is null.
     */
    private BluetoothDevice remoteDevice;
    /**
     * How many times printReceipt runs for one 101 message; read from "printNum" in the saved
     * layout.
     */
    private int copies = 1;
    /**
     * Line feeds appended after the content so the paper can be torn off; overridden by "blankNum"
     * when the layout has it.
     */
    private int blankLines = 3;
    /**
     * When true, writeItemRows breaks a detail row into a new physical line after the marked
     * column; recomputed by each print() call.
     */
    private boolean feedRows = true;
    /**
     * Gates whether printReceipt writes prefixBytes at the top of the receipt.
     */
    private boolean hasHeaderImage = true;
    /**
     * 0, 1 or 2; selects lineWidth 32, 48 or 68 in print(), and 2 also turns on the two-column
     * header layout in writeSectionLines.
     */
    private int printType = 0;
    /**
     * Encoding for all text sent to the printer; print() reloads it from the layout and resets it
     * when the layout fails to parse.
     */
    private String charsetName = "";
    //抹零
    private boolean eraseAmount = false;
    //邦定蓝牙
    private BluetoothAdapter  bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    //标题
    private List<String> headLines;
    //主体
    private List<String> bodyLines;
    //结尾
    private List<String> tailLines;
    //额外信息
    private List<String> extraLines =new ArrayList<>();
    //头部信息
    private byte[] prefixBytes;
    //文本内容配置
    private List<String> contentTemplates;
    //打印配置信息
    private List<Map<String, String>> printConfigList;
    //默认行宽
    int lineWidth = 32;
    //默认列间隔
    int columnGap = 2;
    //换行
    byte[] lineBreak = {'\r', '\n'};
    //是否有金额功能权限
    private Boolean canViewAmount;
    //是否有成本功能权限
    private Boolean canViewCost;
    //权限未到时收到的打印消息，由权限回调再次发送
    private volatile Message pendingPrint;
    //订单要素源
    private Bundle printBundle;
    //订单列表
    private List<Map<String,String>> orderItems;
    //退单列表
    private List<Map<String,String>> returnItems;
    //endregion

    static {
        // The single instance is built in the static initializer, so getInstance always returns
        // the same object; it is not started here, and someone must call start() before getHandler
        // returns a handler.
        instance = new PrintThread();
        // Daemon status must be set before start(), otherwise Thread throws; a daemon thread does
        // not keep the process's JVM alive on its own.
        instance.setDaemon(true);
    }

    //region  方法
    private PrintThread() {
        super();
        // The thread name makes this looper easy to find in thread dumps.
        this.setName("printThread");
        this.setDaemon(true);
        // The three section lists are created once; print() clears and refills them instead of
        // replacing them.
        headLines=new ArrayList<>();
        bodyLines=new ArrayList<>();
        tailLines=new ArrayList<>();
    }

    //region  工具
    /**
     * 指定行进行打印
     * @param lines 单据内容
     */
    private void printLines(String lines)
    {
        // Prints free text for message 100: reset, optional prefix, each piece followed by CRLF,
        // trailing blank lines, then a pause; any exception is reported instead of thrown.
        try
        {
            // The caller only reaches this with a non-null socket, because message 100 checks the
            // socket after trying to connect.
            OutputStream os =socket.getOutputStream();
            socket.getInputStream();
            byte[] backspace = {};
            //初始化状态
            byte[] initCommand  = new byte[]{0x1B, 0x40};
            //初始化打印
            os.write(initCommand);
            //换行
            os.write(lineBreak);
            //添加打印头文件
            if (prefixBytes!=null)
            {
                os.write(new byte[]{});
                os.write(new byte[]{});
                os.write(new byte[]{});
                // prefixBytes is the first print-config row's "ifallow" text, encoded by
                // setPrintConfig with the charset current at that time.
                os.write(prefixBytes);
            }
            //换行
            os.write(lineBreak);
            //初始化打印
            os.write(initCommand);
            //分隔符
            String[] items = lines.split("");
            //字节数
            int lineLength = 0;
            //逐行打印
            for (String line : items)
            {
                // Each piece is encoded in the configured charset; lineLength sums the encoded
                // bytes and later decides how long to wait.
                byte[] bytes = line.getBytes(charsetName);
                lineLength += bytes.length;
                os.write(bytes);
                //换行
                os.write(lineBreak);
                // A piece longer than one character that ends in a tab skips the ESC @ reset that
                // follows every other piece.
                if (line.length()>1 && line.charAt(line.length()-1) == '\t')
                {
                    os.write(backspace);
                }
                else
                {
                    os.write(initCommand);
                }
            }
            //预留空白行的间距
            for (int i = 0; i <blankLines; i++)
            {
                // Extra feeds push the last printed line past the tear bar.
                os.write(lineBreak);
            }
            //刷新流
            os.flush();
            //等待打印完毕
            Thread.sleep((int) Math.ceil((lineLength >= 1000 ? lineLength : 1000) / 1000f) * 2000);
            // A null exception tells the listener the job finished.
            notifyError("",null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Transport failures get a retry hint, while anything else, such as an unsupported
            // charset name, gets the generic message.
            if (e instanceof IOException)
            {
                notifyError("打印时发生错误,请重试", e);
            }
            else
            {
                notifyError("发生意料外错误", e);
            }
        }
    }

    /**
     * 过滤指定文本信息
     * @param lines 文本信息
     */
    private void filterLines(List<String> lines)
    {
        //移除指定的文本行
        Iterator<String> items = lines.listIterator();
        //是否不显示会员相关的文本
        boolean ifShowVip = !(printBundle.getParcelable("vipCard") instanceof ParcelableMap)
                || BillUtils.isEmptyValue(((ParcelableMap)printBundle.getParcelable("vipCard")).getMap());
        // ifShowVip is true when the bundle has no usable member card (no ParcelableMap under
        // "vipCard", or an empty map); only then are the member-related lines removed as well.
        // printBundle must already be set, which fillPrintData does before it calls this.
        while (items.hasNext())
        {
            String item = items.next();
            // Removal goes through the iterator so the list can be changed while it is traversed;
            // null entries are kept.
            if (item!=null && (item.contains("")
                    ||   ifShowVip && (item.contains("")||item.contains("")||item.contains(""))))
                items.remove();
        }
    }

    /**
     * Probes the link by writing one CRLF, so a healthy connection feeds one blank line; on
     * IOException it drops the socket and returns whether a fresh connection succeeded.
     */
    private boolean ensureConnected()
    {
        boolean value = false;
        try
        {
            // Only called from message 101 when the socket is non-null, so this dereference has a
            // connection object to use.
            OutputStream os = socket.getOutputStream();
            os.write(lineBreak);
            os.flush();
            value = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // closeSocket nulls the field, which makes connectSocket build a new socket instead of
            // reusing the broken one.
            closeSocket();
            value = connectSocket();
        }
        return value;
    }

    /**
     * Tries up to three connections 500 ms apart and reports only the third failure, so one or two
     * transient failures stay silent.
     */
    private boolean connectSocket()
    {
        if (isBluetoothOn() && remoteDevice != null)
        {
            for (int i = 0; i < 3; i++)
            {
                try
                {
                    // An insecure RFCOMM socket skips the authentication and encryption demand,
                    // which suits printers paired without a PIN.
                    socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(""));
                    socket.connect();
                    // On the first success the loop stops with the connected socket stored in the
                    // field.
                    break;
                }
                catch (Exception e)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                    // A failed socket is discarded so that the return value reflects the failure.
                    socket = null;
                    // i == 2 is the last of the three attempts.
                    if (i == 2)
                    {
                        e.printStackTrace();
                        notifyError("打开设备端口失败",e);
                    }
                }
            }
        }
        // When Bluetooth is off or no device is set, no attempt is made and the result only
        // reflects whether a socket is already held.
        return remoteDevice != null && socket != null;
    }

    /**
     * 打印单据
     */
    private boolean printReceipt()
    {
        // Composes the whole receipt in memory and writes it to the socket in one call, so an
        // exception while composing sends nothing to the printer.
        boolean status = false;
        //字节流
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        try {
            // Getting the stream first makes a closed socket fail before any composing work is
            // done.
            OutputStream os =socket.getOutputStream();
            socket.getInputStream();
            //分隔
            String line2 = "";
            byte[] backspace = {};
            //单据类型
            int ordertypeid = printBundle.getInt("ordertypeid", 1);
            //初始化状态
            byte[] initCommand  = new byte[]{0x1B, 0x40};
            //初始化打印
            baos.write(initCommand);
            //换行
            baos.write(lineBreak);
            //添加头部文件
            if (prefixBytes !=null && hasHeaderImage)
            {
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                baos.write(new byte[]{});
                // The prefix and its reset are written only when hasHeaderImage is set and the
                // prefix exists.
                baos.write(prefixBytes);
                //换行
                baos.write(lineBreak);
                //初始化打印
                baos.write(initCommand);
            }
            //#region 标题栏
            writeSectionLines(headLines, baos,ordertypeid);
            //分隔符
            for (int i = 0; i < lineWidth; i++) baos.write('=');
            //换行
            baos.write(lineBreak);
            //#endregion
            //#region 主体标题
            //制表位
            byte[] tabs = buildTabStops();
            //添加标题文件
            {
                // Column titles are each body line cut at its first '|' and separated by columnGap
                // spaces; tabs is computed just above because buildTabStops recalculates columnGap
                // used here.
                Iterator<String> items = bodyLines.iterator();
                String item = "";
                byte[] data;
                int itemIndex = 0;
                while (items.hasNext())
                {
                    item = items.next();
                    //隐藏指定文本
                    if (item.indexOf('|') > 0)
                    {
                        // A '|' at index 0 is not treated as a separator, because only indexOf > 0
                        // cuts the text, e.g. "Qty|x" prints "Qty".
                        item = item.substring(0, item.indexOf('|'));
                    }
                    data = item.getBytes(charsetName);
                    baos.write(data);
                    itemIndex++;
                    // No gap follows the last title, so the title row ends where the last column
                    // starts plus its width.
                    if (itemIndex != bodyLines.size())
                        for (int j = 0; j < columnGap; j++)
                        {
                            baos.write(' ');
                        }
                }
            }
            //换行
            baos.write(lineBreak);
            //分隔符
            for (int i = 0; i < lineWidth; i++) baos.write('=');
            //换行
            baos.write(lineBreak);
            //#endregion
            //#region 商品
            //零售换行
            if (ordertypeid == 14)
            {
                baos.write(backspace);
                baos.write(line2.getBytes(charsetName));
                //换行
                baos.write(lineBreak);
            }
            //设置默认状态
            baos.write(initCommand);
            //订单详细内容
            final String[][] jsonItems = new String[bodyLines.size()][];
            //查找正文内容
            for (int i = 0; i < bodyLines.size(); i++)
            {
                // For each body column the first content template that starts with the column
                // title is split on '|': element 0 is the title, the following elements are item
                // keys tried in order, and the last is read as an option number. With no matching
                // template the entry stays null.
                String jsonItem = bodyLines.get(i);
                String filterItem = (jsonItem.indexOf('|') > 0) ? jsonItem.substring(0, jsonItem.indexOf('|')) : jsonItem;
                for (String s : contentTemplates)
                {
                    if (s.startsWith(filterItem))
                    {
                        jsonItems[i] = s.split("\\|");
                        break;
                    }
                }
            }
            //输出订单明细
            writeItemRows(orderItems,baos,jsonItems,ordertypeid);
            //零售换行
            if (ordertypeid == 14)
            {
                baos.write(backspace);
                baos.write(line2.getBytes(charsetName));
                //换行
                baos.write(lineBreak);
            }
            //设置默认状态
            baos.write(initCommand);
            //输出退货单详细内容
            writeItemRows(returnItems,baos,jsonItems,ordertypeid);
            //输出分隔符
            for (int i = 0; i < lineWidth; i++) baos.write('-');
            //换行
            baos.write(lineBreak);
            //#endregion
            //#region 结尾
            //添加页脚文件
            writeSectionLines(tailLines, baos,ordertypeid);
            //添加打印日期
            {
                baos.write(line2.getBytes(charsetName));
                // The print time is formatted with the device clock, year first, with the
                // Locale.CHINA formatting rules.
                String date =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                baos.write(date.getBytes(charsetName));
            }
            //换行
            baos.write(lineBreak);
            //添加结束线
            baos.write(line2.getBytes(charsetName));
            // The closing underline spans two thirds of the width with integer division: 32 gives
            // 21, 48 gives 32, 68 gives 45 characters.
            for (int i = 0, l = lineWidth * 2 / 3; i < l; i++) baos.write('_');
            //换行
            baos.write(lineBreak);
            //输出额外信息
            for (String line : extraLines)
            {
                // Extra lines come from the fifth layout array and are printed verbatim, without
                // template lookup or masking.
                baos.write(line.getBytes(charsetName));
                //换行
                baos.write(lineBreak);
            }
            //预留空白行的间距
            for (int i = 0; i < blankLines; i++)
            {
                baos.write(lineBreak);
            }
            //初始化
            baos.write(initCommand);
            //#endregion
            baos.close();
            // Only here does anything reach the printer; a partial write leaves the printer with a
            // truncated receipt and the catch reports it.
            os.write(baos.toByteArray());
            //刷新输出流
            os.flush();
            // True only after the bytes were written and flushed without an exception.
            status = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e instanceof IOException)
            {
                notifyError("打印时发生错误", e);
            }
            else
            {
                notifyError("发生意料外错误", e);
            }
        }
        return status;
    }

    /**
     * 构造以分隔符为前景的换行间隔
     * @return 制表位
     */
    private byte[] buildTabStops()
    {
        //上一个制表位
        byte previous = 0;
        //制表位
        byte[] escapes = new byte[bodyLines.size() + 2];
        // ESC D followed by tab positions and a terminating 0x00 is the ESC/POS horizontal tab
        // setting command.
        escapes[0] = 0x1B;
        escapes[1] = 0x44;
        // The array holds the command, one stop for each column except the last, and the
        // terminator, which the loop below never overwrites.
        escapes[escapes.length - 1] = 0x00;
        String[] stoppers = new String[bodyLines.size()];
        String stopper;
        int index = 0;
        int total = 0;
        //隐藏指定文本
        for (int i = 0; i < bodyLines.size(); i++)
        {
            stopper = bodyLines.get(i);
            if (stopper.indexOf('|') > 0)
            {
                stopper = stopper.substring(0, stopper.indexOf('|'));
            }
            stoppers[i] = stopper;
            // Each title character counts as two printer columns, so a 2-character title takes 4.
            total += stopper.length() * 2;
        }
        // Spare width is shared between the gaps: three 2-character titles on a 32-wide line give
        // (32 − 2 − 12) / 2 = 9; with a single column the divisor is 1. This overwrites the
        // columnGap field used by the title and detail rows.
        columnGap = (lineWidth - 2 - total) / ((index = (bodyLines.size() - 1)) > 0 ? index : 1);
        // The gap never drops below 2, even when the titles overflow the line.
        columnGap = columnGap < 2 ? 2 : columnGap;
        //根据列间隔构造打印列位
        for (int i = 2; i < escapes.length - 1; i++)
        {
            // Each stop is the previous stop plus the title width and the gap: in the example
            // above, 4 + 0 + 9 = 13, then 13 + 4 + 9 = 26, so the array is {1B, 44, 13, 26, 0}.
            escapes[i] = (byte) (stoppers[i - 2].length() * 2 + previous + columnGap);
            previous = escapes[i];
        }
        // Besides being an ESC/POS command, writeItemRows reads entry i + 2 as the column where
        // column i must end.
        return escapes;
    }

    private void closeSocket()
    {
        // Both streams and the socket are closed, and the finally block clears the field even when
        // a close throws, so the next command always reconnects.
        if (socket != null)
        {
            try
            {
                socket.getOutputStream().close();
                socket.getInputStream().close();
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                socket = null;
            }
        }
    }

    /**
     * 配对设备——系统级
     */
    private boolean pairDevice()
    {
        // Calls createBond on the device through reflection; bonding runs asynchronously, so true
        // only means the request was issued without an exception.
        boolean status = true;
        try
        {
            Method bindMethod = remoteDevice.getClass().getDeclaredMethod("createBond");
            bindMethod.setAccessible(true);
            bindMethod.invoke(remoteDevice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            //系统级方法异常
            notifyError("", null);
            status = false;
        }
        return  status;
    }
    //endregion

    //region  获取
    /**
     * 获取打印线程
     * @return  打印线程
     */
    public static PrintThread getInstance()
    {
        // Returns the statically built instance; the caller must have started it before using its
        // handler.
        return instance;
    }
    /**
     * 填充打印数据
     *  buindle 订单参数描述
     */
    private void fillPrintData(Bundle buindle)
    {
        // The bundle becomes the source for section values and filter checks, and totals and
        // config flags are written back into it as strings so that templates can look them up by
        // key.
        this.printBundle=buindle;
        //单据类型
        int typeid = buindle.getInt("ordertypeid", 1);
        //清空
        orderItems =null;
        returnItems =null;
       //累加金额
        BigDecimal nMoney = BigDecimal.ZERO;
        BigDecimal nQty = BigDecimal.ZERO;
        Map<String, BigDecimal> extral;
        // #region 订单
        Parcelable orderDatas = buindle.getParcelable("list1");
        if (orderDatas instanceof ParcelableList)
        {
            //商品列表
            orderItems = ((ParcelableList) orderDatas).getItems();
            extral = CommonUtil.summarizeSales(orderItems);
            //累加数量
            nQty = nQty.add(extral.get("number"));
            // Payment-type documents total the undiscounted "totalmoney", while the others use the
            // discounted "totaldismoney".
            nMoney = BillUtils.isPaymentType(typeid) ? nMoney.add(extral.get("totalmoney")) : nMoney.add(extral.get("totaldismoney"));
            //成本金额
            buindle.putString("成本金额合计", CommonUtil.formatDecimalText(extral.get("cosmoney"),8,eraseAmount));
            buindle.putString("", CommonUtil.formatDecimalText(extral.get("totalmoney"),BillUtils.moneyScale,eraseAmount));
            buindle.putString("", CommonUtil.formatDecimalText(extral.get(""),BillUtils.quantityScale,eraseAmount));
        }
        // #endregion
        //#region   退货单
        Parcelable sourceItemDatas = buindle.getParcelable("list2");
        if (sourceItemDatas instanceof ParcelableList)
        {
            // "list2" holds return lines, summarized the same way as the sales.
            returnItems = ((ParcelableList) sourceItemDatas).getItems();
            extral = CommonUtil.summarizeSales(returnItems);
            //累加数量
            if (typeid == 14)
            {
                nQty = nQty.subtract(extral.get("number"));
                nMoney = nMoney.subtract(extral.get("totaldismoney"));
            }
            else
            {
                nQty = nQty.add(extral.get("number"));
                nMoney = nMoney.add(extral.get("totaldismoney"));
            }
        }
        //#endregion
        String preferential = buindle.getString("preferential", null);
        // The grand total is adjusted by "preferential", or by another bundle entry when it is
        // absent: with a running total of 100 and a preferential of 10, payment types print 110
        // and the others 90.
        buindle.putString("",CommonUtil.formatDecimal( BillUtils.isPaymentType(typeid)
                ?nMoney.add(CommonUtil.toBigDecimal((preferential==null)?buindle.get(""):preferential))
                :nMoney.subtract(CommonUtil.toBigDecimal((preferential==null)?buindle.get(""):preferential))));
        //订单数量
        buindle.putString("",CommonUtil.formatDecimalText(nQty,BillUtils.quantityScale,eraseAmount));
        //允许打印的配置
        if (printConfigList!=null)
        {
            // Each config row maps its "content" name to its "ifallow" value in the bundle, so
            // section templates can print those flags like any other field.
            for (Map<String, String> map : printConfigList)
            {
                buindle.putString(map.get("content"),map.get("ifallow"));
            }
        }
        //设置会员数据,覆盖默认配置
        Parcelable vipParcel = buindle.getParcelable("vipCard");
        // Member-card entries are copied last so they override any earlier bundle keys with the
        // same name.
        if (vipParcel instanceof ParcelableMap)
        {
            Map<String, String> vipCard =((ParcelableMap) vipParcel).getMap();
            //处理会员数据
            if (!BillUtils.isEmptyValue(vipCard))
            {
                for (Map.Entry<String,String> item: vipCard.entrySet())
                {
                    buindle.putString(item.getKey(),item.getValue());
                }
            }
        }
        //过滤配置内容
        filterLines(tailLines);
    }
    //endregion

    //region  异常
    /**
     * 打印机异常
     *  msg 异常消息
     */
    private void notifyError(String msg,Exception ex)
    {
        // Packs the message and exception into a one-entry map (which accepts a null exception)
        // and delivers it on the main thread, because callers run on the print thread but
        // listeners usually touch views.
        io.reactivex.Observable.just(Collections.singletonMap(msg,ex))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Map<String, Exception>>()
        {
            @Override
            public void accept(Map<String, Exception> item)
            {
                // The listener is read at delivery time, so one set after the notice was queued
                // still receives it.
                if (statusListener!=null)
                {
                    Map.Entry<String, Exception> entry= item.entrySet().iterator().next();
                    statusListener.onMessage(entry.getKey(), entry.getValue());
                }
            }
        }, io.reactivex.internal.functions.Functions.ON_ERROR_MISSING);
    }
    //endregion

    //region  接口
    /**
     * 书写主体数据
     * @param items 数据集合
     * @param baos  字节流
     * @param itemHeaders 数据列头
     * @param typeid 单据类型
     */
    private void writeItemRows(List<Map<String,String>> items,OutputStream baos,String[][] itemHeaders,int typeid) throws IOException
    {
        // Picks which bundle key fills the business-unit column when an item lacks its own value:
        // "stock" for types 4 and 5 and for type 14 return lines, "outstock" otherwise.
        String businessTypeKey = (typeid == 5 || typeid == 4 || (typeid == 14 && items == returnItems)) ? "stock" : "outstock";
        //是否标记明细行
        boolean markZeroListId = printBundle.getBoolean("", false);
        //分隔
        String line2 = "";
        // A null or empty list writes nothing, not even a line break.
        if (!BillUtils.isEmptyValue(items))
        {
            // Recomputing the stops also resets columnGap, keeping detail rows aligned with the
            // title row.
            byte[] tabs = buildTabStops();
            //写入订单明细
            for (Map<String, String> item : items)
            {
                // Lines with a negative ListID are skipped entirely.
                if (CommonUtil.toIntOrZero(item.get("ListID")) < 0)
                {
                    continue;
                }
                //字节数
                int dataLength = 0;
                //输出订单数据
                for (int i = 0; i < bodyLines.size(); i++)
                {
                    String type = bodyLines.get(i);
                    //查找金额配置
                    int opts = CommonUtil.toIntOrZero(itemHeaders[i][itemHeaders[i].length - 1]);
                    boolean ifShowZeroQuantity = opts > 0;
                    if (opts > 0)
                    {
                        // A value of 32 or more marks a cost field: 33 >>> 5 = 1, so it needs both
                        // the amount and the cost permission and is then treated as option 1.
                        // Types 5, 0 and 3 also need both. Both flags are non-null here because
                        // message 101 waits until they are loaded.
                        ifShowZeroQuantity = (opts >>> 5) > 0 || typeid == 5 || typeid == 0 || typeid == 3   ? canViewAmount&&canViewCost:canViewAmount;
                        if ((opts >>> 5) > 0)
                        {
                            opts >>>= 5;
                        }
                    }
                    //数据是否占满列宽
                    boolean wideData = false;
                    //价格权限
                    if ((opts % 2) == 1 && (!ifShowZeroQuantity))
                    {
                        baos.write("***".getBytes(charsetName));
                        dataLength += 3;
                    }
                    else if (opts > 0)
                    {
                        int moneyPlaces = BillUtils.moneyScale;
                        // Option 3 uses the amount scale, 2 the quantity scale, and 1 or any other
                        // value the money scale.
                        switch (opts)
                        {
                            case 3:
                                moneyPlaces = BillUtils.amountScale;
                                break;
                            case 2:
                                moneyPlaces = BillUtils.quantityScale;
                                break;
                            case 1:
                                moneyPlaces = BillUtils.moneyScale;
                                break;
                            default:
                                break;
                        }
                        boolean noData = true;
                        //输出数据
                        for (int j = 1; j < itemHeaders[i].length; j++)
                        {
                            if (TextUtils.isEmpty(item.get(itemHeaders[i][j])))
                                continue;
                            byte[] data = ((type.equals("") ? CommonUtil.formatDecimalText(CommonUtil.toBigDecimal(item.get(itemHeaders[i][j])).multiply(CommonUtil.toBigDecimal(item.containsKey("") ? item.get("") : item.get(""))), moneyPlaces,eraseAmount) : CommonUtil.formatDecimalText(item.get(itemHeaders[i][j]), moneyPlaces,eraseAmount))).getBytes(charsetName);
                            dataLength += data.length;
                            // A value as wide as the title width plus the gap counts as filling
                            // its column, so only one space follows it instead of tab padding.
                            wideData = data.length >= (itemHeaders[i][0].length() * 2 + columnGap);
                            //写入数据
                            baos.write(data);
                            noData = false;
                            break;
                        }
                        // With no value, the title's byte length is added to the count although
                        // nothing is written at that point.
                        if (noData)
                        {
                            dataLength += itemHeaders[i][0].getBytes(charsetName).length;
                        }
                    }
                    else
                    {
                        // For one column, items whose field is zero or less take their text from
                        // the bundle under businessTypeKey.
                        boolean flag = "".equals(type) && CommonUtil.toIntOrZero(item.get("")) <= 0;
                        // Another column gets a second item field appended to its value, compared
                        // without regard to case.
                        boolean flag2 = "".equalsIgnoreCase(type);
                        boolean noData = true;
                        //输出数据
                        for (int j = 1; j < itemHeaders[i].length; j++)
                        {
                            String temp = item.get(itemHeaders[i][j]);
                            if (flag)
                            {
                                temp = printBundle.getString(businessTypeKey);
                            }
                            if (TextUtils.isEmpty(temp))
                                continue;
                            noData = false;
                            if (flag2)
                            {
                                temp = temp + BillUtils.toStringOrEmpty(item.get(""));
                            }
                            // Text values are trimmed before they are encoded and counted.
                            byte[] data = temp.trim().getBytes(charsetName);
                            dataLength += data.length;
                            wideData = data.length >= (itemHeaders[i][0].length() * 2 + columnGap);
                            //写入数据
                            baos.write(data);
                            break;
                        }
                        //无数据时以列头宽度的空格填充
                        if (noData)
                        {
                            // A text column without a value is filled with one space per title
                            // byte, so the next column still starts at its stop.
                            byte[] header = itemHeaders[i][0].getBytes(charsetName);
                            dataLength += header.length;
                            for (byte _key : header)
                            {
                                baos.write(' ');
                            }
                        }
                    }
                    // The marked column can carry status suffixes; when feedRows is set the row
                    // breaks here and the counters reset, so later columns start from the left
                    // margin.
                    if (type.contains(""))
                    {
                        if (CommonUtil.isTrue(item.get("")))
                        {
                            baos.write("".getBytes(charsetName));
                        }
                        else if (!BillUtils.isEmptyValue((Object) item.get("")))
                        {
                            baos.write("".getBytes(charsetName));
                        }
                        // Lines with ListID 0 get an extra suffix only when the bundle flag asks
                        // for it.
                        if (markZeroListId && CommonUtil.toIntOrZero(item.get("ListID")) == 0)
                        {
                            baos.write("".getBytes(charsetName));
                        }
                        //是否输出结束换行
                        if (feedRows)
                        {
                            baos.write(lineBreak);
                            baos.write(line2.getBytes());
                            wideData = false;
                            dataLength = 0;
                        }
                    }
                    //数据占满列宽时使用一个空格分隔,否则以空格填充到下一制表位
                    if (wideData || i != bodyLines.size() - 1 && dataLength >= tabs[i + 2])
                    {
                        // A column that is full, or already past its stop, is followed by a single
                        // space; otherwise spaces pad it to the stop, e.g. 5 bytes with a stop at
                        // 13 get 8 spaces. The last column is never padded.
                        baos.write(' ');
                        dataLength += 1;
                    }
                    else
                    {
                        if (i != bodyLines.size() - 1)
                        {
                            // dataLength advances with each space, so it matches the printed
                            // position for the next column's check.
                            for (int j = dataLength; j < tabs[i + 2]; j++, dataLength++)
                            {
                                baos.write(' ');
                            }
                        }
                    }
                }
                //换行
                baos.write(lineBreak);
            }
        }
    }

    /**
     * 书写小节数据
     * @param lines   数据集合
     * @param baos  字节流
     */
    private void writeSectionLines(List<String> lines, OutputStream baos, int typeid) throws IOException
    {
        // Writes each section line as "label:value". key flips to 0 for the 1st, 3rd, … lines; in
        // two-column mode those are padded to half the width instead of ending the line.
        byte[] data;
        //双列打印时逐行交替
        int key = 1;
        int dataLength;
        boolean noData;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);
            if (key == 0)
            {
                key = 1;
            }
            else
            {
                key = 0;
            }
            dataLength = 0;
            noData = true;
            //过滤特殊文本信息
            String temp = line;
            // The label is cut at its first '|', while temp keeps the full text for the permission
            // check below.
            if (line.indexOf('|') > 0)
            {
                line = line.substring(0, line.indexOf('|'));
            }
            //写入文本标题
            data = line.getBytes(charsetName );
            dataLength += data.length;
            baos.write(data);
            //分隔文本
            baos.write(':');
            dataLength += 1;
            int opts = 0;
            //查找字段
            String[] cols ={line};
            // For types 14 and 7 one label uses a fixed template whose keys after the title are
            // tried in order, in place of the configured one.
            if ((typeid == 14 || typeid == 7) && line.startsWith(""))
            {
                String ctnString = "出库仓库|outstock|库房2";
                cols = ctnString.split("\\|");
            }
            else
            {
                // Otherwise the first template that starts with the label supplies its keys; with
                // no match, cols holds only the label, so the label itself becomes the option
                // element and the key that is tried.
                for (String s : contentTemplates)
                {
                    if (s.startsWith(line))
                    {
                        cols = s.split("\\|");
                        break;
                    }
                }
            }
            //查找金额配置
            opts = CommonUtil.toIntOrZero(cols[cols.length - 1]);
            // This matches the detail-row rule except that both permissions are needed only for
            // one specific line of those types, and the option number is not shifted.
            boolean ifShowZeroQuantity = opts > 0;
            if (opts > 0)
            {
                ifShowZeroQuantity = ((opts >>> 5) > 0 || typeid == 5 || typeid == 0 || typeid == 3)
                        ? ((temp.equals("")) ? (canViewAmount && canViewCost) : canViewAmount)
                        : canViewAmount;
            }
            //需要权限的金额字段
            boolean moneyField = opts == 1 || opts >>> 5 == 1;
            // Money fields are option 1 or a value whose top bits shift down to 1 (32 to 63); they
            // are masked when the permission is missing.
            if (moneyField && (!ifShowZeroQuantity))
            {
                data = "***".getBytes(charsetName);
                dataLength += 3;
                baos.write(data);
            }
            else //有权限
            {
                // Option "2" values use the quantity scale and money fields the money scale; other
                // fields print as plain text.
                int limit = (("2").equals(cols[cols.length - 1])) ? BillUtils.quantityScale : BillUtils.moneyScale;
                //输出数据
                if (moneyField || ("2").equals(cols[cols.length - 1]))
                {
                    // The first bundle key holding a non-empty string is printed; values that are
                    // missing or not stored as strings count as empty.
                    for (int j = 1; j < cols.length; j++)
                    {
                        //输出文本信息
                        if (TextUtils.isEmpty(printBundle.getString(cols[j], "")))
                            continue;
                        data = (CommonUtil.formatDecimalText(printBundle.getString(cols[j], "").trim(), limit,eraseAmount)).getBytes(charsetName);
                        dataLength += data.length;
                        baos.write(data);
                        noData = false;
                        break;
                    }
                }
                else
                {
                    //输出文本信息
                    for (int j = 1; j < cols.length; j++)
                    {
                        if (TextUtils.isEmpty(printBundle.getString(cols[j], "")))
                            continue;
                        data = (printBundle.getString(cols[j], "").trim()).getBytes(charsetName);
                        dataLength += data.length;
                        baos.write(data);
                        noData = false;
                        break;
                    }
                }
                //空行
                if (noData)
                {
                    // A field with no value still prints one space after the colon.
                    dataLength += 1;
                    baos.write(' ');
                }
            }
            //判断换行字符
            if (key != 0 || (i == lines.size() - 1) || printType != 2)
            {
                baos.write(lineBreak);
            }
            else
            {
                //非结尾使用半页宽度打印，不换行，并填充空格
                for (; dataLength < lineWidth / 2; dataLength++)
                {
                    baos.write(' ');
                }
            }
        }
    }
    /**
     * 写入自定义数据
     * @param lines   数据集合
     */
    private void loadLines(JSONArray lines, int jsonIndex) throws JSONException
    {
        //json项内容
        String[] line = new String[lines.length()];
        //构建json项内容
        for (int i = 0; i < lines.length(); i++)
        {
            line[i] = lines.getString(i);
        }
        // Array 0 fills the header, 1 the body columns, 2 the tail and 4 the extra lines; array 3,
        // and any other index, is appended to the tail.
        if (jsonIndex == 0)
        {
            headLines.addAll(Arrays.asList(line));
        }
        else if (jsonIndex == 1)
        {
            bodyLines.addAll(Arrays.asList(line));
        }
        else if (jsonIndex == 2)
        {
            tailLines.addAll(Arrays.asList(line));
        }
        else if (jsonIndex == 4)
        {
            extraLines.addAll(Arrays.asList(line));
        }
        else
        {
            tailLines.addAll(Arrays.asList(line));
        }
    }
    /**
     * 输出二进制字节流
     * @param bytes 二进制数据
     */
    private boolean sendBytes(byte[] bytes)
    {
        // Sends caller-supplied bytes as they are, with no reset or feed, and reports completion
        // to the listener; returns false after any exception.
        boolean status = false;
        try
        {
            OutputStream os = socket.getOutputStream();
            socket.getInputStream();
            os.write(bytes);
            os.flush();
            notifyError("",null);
            status = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e instanceof IOException)
            {
                notifyError("打印时发生错误,请重试", e);
            }
            else
            {
                notifyError("发生意料外错误", e);
            }
        }
        return status;
    }
    /**
     * 通用线程操作
     */
    @Override
    public void run()
    {
        // Thread.run does nothing here because no Runnable was given; the real work is the Looper
        // below.
        super.run();
        Looper.prepare();
        // The handler is bound to this thread's Looper, so every command runs serially on the
        // print thread; loop() blocks until release() quits it.
        handler = new PrintThread.CommandHandler(Looper.myLooper());
        Looper.loop();
    }
    //endregion
    //endregion
    /**
     * 释放销毁
     */
    public void release()
    {
        // Discovery is cancelled and the socket closed before the adapter is disabled; quitting
        // the Looper then ends run(), and since a Thread cannot be started twice, the singleton
        // handles no further commands.
        if (isBluetoothOn())
        {
            if (bluetoothAdapter.isDiscovering())
            {
                bluetoothAdapter.cancelDiscovery();
            }
            closeSocket();
            bluetoothAdapter.disable();
        }
        handler.getLooper().quit();
    }

    //获取已配对列表
    public Set<BluetoothDevice>  getPairedDevices(){
        // Returns null, not an empty set, while Bluetooth is off, so callers must check for it.
        if(isBluetoothOn()){
            return bluetoothAdapter.getBondedDevices();
        }
        return null;
    }
    /**
     * 获取通信句柄
     * @return  句柄
     */
    public Handler getHandler()
    {
        return this.handler;
    }

    /**
     * 获取蓝牙状态
     * @return  true/false
     */
    public boolean isBluetoothOn()
    {
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private class  CommandHandler extends Handler
    {
        CommandHandler(Looper looper)
        {
            // Commands: 1 pairs, 3 starts discovery, 4 cancels it, 5 closes the socket, 100 prints
            // a text line and 101 prints an order. Returning false lets Handler.handleMessage run
            // as well.
            super(looper, new Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 1:
                            //配对设备———内部隐藏适配系统操作
                            pairDevice();
                            break;
                        case 3:
                            //搜索蓝牙设备
                            if (isBluetoothOn() && !bluetoothAdapter.isDiscovering())
                            {
                                bluetoothAdapter.startDiscovery();
                            }
                            break;
                        case 4:
                            //取消搜索蓝牙设备
                            if (isBluetoothOn() && (bluetoothAdapter.isDiscovering()))
                            {
                                bluetoothAdapter.cancelDiscovery();
                            }
                            break;
                        case 5:
                            //关闭Socket连接
                            if (isBluetoothOn() && socket != null)
                            {
                                closeSocket();
                            }
                            break;
                        case 100:
                            //打印文本行
                            if (isBluetoothOn() && msg.obj instanceof String && remoteDevice != null)
                            {
                                // Bonding is requested but not awaited; the connection attempt
                                // follows right away.
                                if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                                {
                                    pairDevice();
                                }
                                if (socket == null)
                                {
                                    connectSocket();
                                }
                                if (socket != null)
                                {
                                    // Text printing uses the current layout's prefix, charset and
                                    // blank-line settings but no templates.
                                    printLines((String) msg.obj);
                                }
                            }
                            break;
                        case 101:
                            //首次打印的权限未到时，print 仍在等待，其回调会再次发送此消息
                            if (canViewAmount == null || canViewCost == null)
                            {
                                // The message is copied because the Looper recycles the original
                                // after dispatch; print's permission callback resends the copy
                                // once both flags are loaded.
                                pendingPrint = Message.obtain(msg);
                                break;
                            }
                            //异步处理
                            if (isBluetoothOn())
                            {
                                //接收参数
                                Bundle printDatas = msg.getData();
                                //处理数据
                                fillPrintData(printDatas);
                                if (remoteDevice != null)
                                {
                                    if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                                    {
                                        pairDevice();
                                    }
                                    if (socket == null)
                                    {
                                        connectSocket();
                                    }
                                    else
                                    {
                                        // A held socket is probed; a dead one is replaced, and
                                        // connectSocket nulls the socket if that also fails, so
                                        // the check below skips printing.
                                        ensureConnected();
                                    }
                                    if (socket != null)
                                    {
                                        boolean status = true;
                                        //打印字节数据
                                        if (printDatas.containsKey("print"))
                                        {
                                            // Raw bytes are read back through printBundle, which
                                            // fillPrintData just set to this same bundle.
                                            status = sendBytes(printBundle.getByteArray("print"));
                                        }
                                        else
                                        {
                                            //打印单据
                                            for (int i = 0; i < copies; i++)
                                            {
                                                // Any failed copy turns status false, while later
                                                // copies are still attempted.
                                                status &= printReceipt();
                                            }
                                        }
                                        if (status)
                                        {
                                            // The completion notice is sent only when every
                                            // attempt succeeded; failures were already reported
                                            // inside printReceipt or sendBytes.
                                            notifyError("",null);
                                        }
                                    }
                                }
                                else
                                {
                                    // With no device chosen the listener still gets a notice with
                                    // a null exception.
                                    notifyError("",null);
                                }
                            }
                            break;
                        default:
                            //消息错误
                            notifyError("未识别的指令", new IllegalArgumentException());
                            break;
                    }
                    // Returning false means the message is not consumed here, so Handler's own
                    // handleMessage also runs.
                    return false;
                }
            });
        }
    }
    /**
     * 无误则通知现场，无论开启与否
     * @param context       activity
     * @param typeid        单据类型
     * @param requestCode   开启蓝牙窗体代码
     */
    public void print(final Context context,int typeid,final int requestCode,int resultcount)
    {
        // Templates are loaded from resources once and kept for later calls.
        if (BillUtils.isEmptyValue(contentTemplates))
        {
            contentTemplates = new ArrayList<>();
            contentTemplates.addAll(Arrays.asList(context.getResources().getStringArray(R.array.print_content)));
        }
        //请求是否查看金额
        if (canViewAmount == null || canViewCost == null)
        {
            // Permission loading is asynchronous and this call returns without loading a layout;
            // printOrder still sends message 101 right after, which the handler parks in
            // pendingPrint until the callback below replays it.
            new PermissionLoader(context, "ordergoods").setCallback(new PermissionLoader.PermissionCallback()
            {
                @Override
                public void onLoaded(Map<String, Boolean> permissions)
                {
                    canViewAmount = permissions.get("查看金额权限");
                    canViewCost = permissions.get("查看成本权限");
                    // Re-entering with the flags set loads the layout on the callback's thread; if
                    // the result lacks either key that flag stays null and permissions are
                    // requested again.
                    print(context,typeid,requestCode,resultcount);
                    if (pendingPrint != null)
                    {
                        // The parked print is resent only after the layout has been loaded, so it
                        // prints with the new lines and widths.
                        pendingPrint.sendToTarget();
                        pendingPrint = null;
                    }
                }
            });
            return;
        }
        if (isBluetoothOn())
        {
            //清空行集合
            headLines.clear();
            bodyLines.clear();
            tailLines.clear();
            extraLines.clear();
            {
                //共享数据
                SharedPreferences sp= context.getSharedPreferences(BaseApplication.getZtName()+BaseApplication.getUserName(),Context.MODE_PRIVATE);
                //读取默认打印设备
                String defaultdevice = sp.getString("default_print","");
                //按位读取打印方式
                boolean canBluetooth = ((resultcount&1)==1)?true:false;
                // resultcount is a bit set: bit 0 allows Bluetooth and bit 1 allows cloud
                // printing, e.g. 3 sets both flags, and the cloud flag decides the layout key.
                boolean canCloud = (((resultcount&2)>>>1)==1)?true:false;
                //附加打印设置
                try
                {
                    //指定设备
                    setRemoteDevice(defaultdevice);
                    //默认格式
                    String jsonItem ="printJson"+typeid;
                    // The layout key is "printJson" plus the type plus a suffix; without cloud the
                    // boolean is appended, e.g. type 2 with Bluetooth reads "printJson2true".
                    if(canCloud){
                        jsonItem+="";
                    }else{
                        jsonItem+=canBluetooth;
                    }
                    // A missing preference yields an empty string, which fails to parse and falls
                    // through to the resource defaults in the catch block.
                    JSONObject jsonRoot=new JSONObject(sp.getString(jsonItem,""));
                    // Arrays "jsonArray0" to "jsonArray4" feed loadLines by index; if one is
                    // missing the exception leaves the earlier ones loaded, and the catch then
                    // adds the defaults on top.
                    for (int i=0;i<5;i++)
                    {
                        loadLines(jsonRoot.getJSONArray("jsonArray"+ i),i);
                    }
                    // "printNum" and "printType" are required, "blankNum" and "charset" optional;
                    // a missing required key also sends control to the defaults.
                    copies = jsonRoot.getInt("printNum");
                    if (jsonRoot.has("blankNum"))
                    {
                        blankLines = jsonRoot.getInt("blankNum");
                    }
                    printType = jsonRoot.getInt("printType");
                    eraseAmount = jsonRoot.getBoolean("erasure");
                    //读取字符集
                    if (jsonRoot.has("charset"))
                    {
                        int charsetIndex = jsonRoot.getInt("charset");
                        // The stored charset is an index into a resource array of encoding names.
                        charsetName = context.getResources().getStringArray(R.array.charset_codes)[charsetIndex];
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    //默认格式
                    String type = BlueToothPrinterSet.Companion.getPrintTypeNames().get(typeid);
                    if(canCloud){
                        type+="";
                    }else{
                        if(canBluetooth)
                            type +="";
                    }
                    //头
                    int typeIndex = context.getResources().getIdentifier(type+"_head_default", "array", context.getPackageName());
                    // getIdentifier returns 0 when no such resource exists, so that section stays
                    // empty.
                    if (typeIndex > 0)
                    {
                        headLines.addAll(Arrays.asList(context.getResources().getStringArray(typeIndex)));
                    }
                    //中间
                    typeIndex = context.getResources().getIdentifier(type+"_body_default", "array", context.getPackageName());
                    if (typeIndex > 0)
                    {
                        bodyLines.addAll(Arrays.asList(context.getResources().getStringArray(typeIndex)));
                    }
                    else
                    {
                        // The body, unlike header and tail, always falls back to a generic column
                        // set.
                        bodyLines.addAll(Arrays.asList(context.getResources().getStringArray(R.array.body_default)));
                    }
                    //尾部
                    typeIndex = context.getResources().getIdentifier(type+"_tail_default", "array", context.getPackageName());
                    if (typeIndex > 0)
                    {
                        tailLines.addAll(Arrays.asList(context.getResources().getStringArray(typeIndex)));
                        // Company lines are appended only when the type has its own tail defaults.
                        tailLines.addAll(Arrays.asList(context.getResources().getStringArray(R.array.company_default)));
                    }
                    //重置参数
                    printType = 0;
                    // Only printType, erasure and charset are reset on fallback; copies and blank
                    // lines keep the values from the last successful layout.
                    eraseAmount = false;
                    charsetName = "";
                }
                for (String line:tailLines)
                {
                    if (line.contains(""))
                    {
                        // A tail line containing the marker enables the header prefix.
                        hasHeaderImage = true;
                        break;
                    }
                }
                //判断结束行与换行的条件
                feedRows = !BillUtils.isPaymentType(typeid) &&
                        ((printType == 0 && bodyLines.size() > 3) ||
                        (printType == 1 && bodyLines.size() > 4) ||
                        (printType == 2 && bodyLines.size() > 5));
                //默认为单列打印，长度为32，双列为48
                lineWidth = 32;
                // feedRows, set just above, is true only for non-payment types whose body has more
                // than 3, 4 or 5 columns for printType 0, 1 or 2; the width is 32 by default, 48
                // for printType 1 and 68 for printType 2.
                if (printType == 1)
                {
                    lineWidth = 48;
                }
                else if (printType == 2)
                {
                    lineWidth = 68;
                }
            }
        }
        else
        {
            //请求蓝牙开启
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * 打印订单
     * @param context       上下文
     * @param order         订单数据
     * @param newOrder      false:订单保存成功后调用  true:非订单保存后调用
     * @param requestCode   返回码
     * @param resultcount   返回计数
     * @param listener      打印时消息监听器
     */
    public void printOrder(Context context, OrderData order, boolean newOrder, final int requestCode, int resultcount, MessageListener listener){
        // The Bluetooth path runs when no cloud address is stored or the Bluetooth flag is set;
        // otherwise the order goes to cloud printing.
        String defaultDevice = PrefUtils.getString(PrefUtils.getAppPreferences(context), "default_print", "");
        boolean isBlueTooth = PrefUtils.getBoolean(PrefUtils.getAppPreferences(context), "isBlueTooth");
        final String address = PrefUtils.getAppPreferences(context).getString("pirnt_address","");
        final int typeId = order.getOrdertypeid2();
        if(address.isEmpty() || isBlueTooth) {
            //已绑定蓝牙设备，进入蓝牙设备判断
            if (!defaultDevice.isEmpty() && isBlueTooth) {
                // The device and listener are set before print() so that the parked or immediate
                // 101 message uses them.
                setRemoteDevice(defaultDevice);
                setStatusListener(listener);
                // print() may return early while permissions load; the 101 message below is still
                // sent and the handler defers it.
                print(context, typeId, requestCode, resultcount);
                if (isBluetoothOn()) {
                    //处理数据
                    Message message = handler.obtainMessage();
                    message.what = 101;
                    message.setData(order.getBundle());
                    ((BaseScanActivity)context).showBlockingLoading();
                    // The order travels as the message's data Bundle, which fillPrintData then
                    // reads and extends with totals.
                    message.sendToTarget();
                    //进入单据列表
                    if(!newOrder && context instanceof BaseOrderAdd){
                        ((BaseOrderAdd) context).openOrderList();
                    }
                }
                //没有选择过蓝牙设备，显示选择框
            } else {
                // With no default device the order bundle is cached and the device picker opens,
                // which can resume printing with it.
                Intent intent = new Intent(context, BluetoothMain.class);
                BillUtils.cachedBundle = order.getBundle();
                ((BaseScanActivity) context).startActivityForResult(intent, requestCode);
            }
        } else {
            //云打印
            int orderId = order.getOrderid2();
            // The stored count for this document type is passed to the cloud request; a count of
            // zero or less makes the user choose Bluetooth instead.
            int times = PrefUtils.getInt(PrefUtils.getAppPreferences(context), "remotePrint" + typeId, 0);
            // Cloud printing needs an order saved earlier (newOrder false and a positive id) and
            // any type but 1002.
            if(!newOrder && orderId > 0 && typeId != 1002){
                if (times <= 0) {
                    DialogUtil.showConfirmDialog(context, "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, BluetoothMain.class);
                                    BillUtils.cachedBundle = order.getBundle();
                                    ((BaseScanActivity) context).startActivityForResult(intent, requestCode);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //进入单据列表
                                    if(!newOrder && context instanceof BaseOrderAdd){
                                        ((BaseOrderAdd) context).openOrderList();
                                    }
                                }
                            }, false);
                } else {
                    // The request code 9996 with the type, id and count returns a row whose first
                    // column is the id used in the print URL.
                    ApiFactory.getStrategy(context,ApiFactory.FORCE_NET).load(new DataCallback() {
                        @Override
                        public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean error) {
                            if(!error){
                                String itemId = items.get(0).get(columns[0]);
                                String fileName = PrefUtils.getAppPreferences(context).getString("server_address","");
                                String format = context.getString(R.string.print_format);
                                // The URL is filled from a format resource with the printer
                                // address, server address, item id, a timestamp to vary each
                                // request, the account, user, company code and working date.
                                String printUrl = String.format(Locale.CHINA, format, address, fileName, "1", itemId, String.valueOf(System.currentTimeMillis()), BaseApplication.getZtName(), BaseApplication.getUserName(),  PrefUtils.getString(PrefUtils.getDefaultPreferences(context), "Ztcode", ""), BillUtils.dateFormat.format(BaseApplication.getCustomDate()), "3");
                                io.reactivex.Observable.just(printUrl).map(new io.reactivex.functions.Function<String, String>() {
                                    @Override
                                    public String apply(String s) throws IOException {
                                        okhttp3.Request request = new okhttp3.Request.Builder().url(s).build();
                                        // The HTTP GET runs on the io scheduler; only the body
                                        // text comes back to the main thread.
                                        return HttpConnectCapture.httpClient.newCall(request).execute().body().string();
                                    }
                                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.functions.Consumer<String>() {
                                    @Override
                                    public void accept(String s) {
                                        // The response is matched by substring: "isSuccess:1"
                                        // means submitted, "isSuccess:-1" means busy, and any
                                        // other body is shown as it is.
                                        if(s.contains("isSuccess:1")){
                                            DialogUtil.showToast(context,"打印任务已提交成功");
                                        } else if(s.contains("isSuccess:-1")){
                                            DialogUtil.showToast(context, "打印组件正在使用中，请稍后再试!");
                                        }else{
                                            DialogUtil.showToast(context, s);
                                        }
                                        //进入单据列表
                                        if(!newOrder && context instanceof BaseOrderAdd){
                                            ((BaseOrderAdd)context).openOrderList();
                                        }
                                    }
                                }, new io.reactivex.functions.Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // A network failure still opens the order list so the
                                        // screen is not left waiting.
                                        DialogUtil.showToast(context, "");
                                        //进入单据列表
                                        if(!newOrder && context instanceof BaseOrderAdd){
                                            ((BaseOrderAdd)context).openOrderList();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void handleError(String s, Exception e) {
                            // A failed id lookup shows its message and still opens the order list.
                            DialogUtil.showToast(context, s);
                            //进入单据列表
                            if(!newOrder && context instanceof BaseOrderAdd){
                                ((BaseOrderAdd)context).openOrderList();
                            }
                        }
                    }, 9996, typeId, orderId, times);
                }
            }else{
                String multiServer = typeId==1002?"":"";
                // Reached for new or unsaved orders and for type 1002; the user can switch to
                // Bluetooth, or on decline the list opens or a loading dialog shows.
                DialogUtil.showConfirmDialog(context, String.format(Locale.CHINA, "此单据%s不支持云打印模式,是否使用蓝牙打印机进行打印", multiServer),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, BluetoothMain.class);
                                BillUtils.cachedBundle = order.getBundle();
                                ((BaseScanActivity) context).startActivityForResult(intent, requestCode);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //进入单据列表
                                if(!newOrder && context instanceof BaseOrderAdd){
                                    ((BaseOrderAdd) context).openOrderList();
                                }else{
                                    ((BaseScanActivity)context).showLoadingDialog(true);
                                }
                            }
                        }, false);
            }
        }
    }

    /**
     * 设置信息监听器
     * @param listener 消息监听器
     */
    public void setStatusListener(MessageListener listener)
    {
        // Kept until it is replaced; notices delivered later go to whichever listener is set then.
        statusListener = listener;
    }

    /**
     * 设置权限
     * @param perCost 是否可查看成本
     * @param perAmt 是否可查看金额
     */
    public void setPermissions(Boolean perCost,Boolean perAmt ){
        // Setting either flag to null makes the next print() reload permissions and the next 101
        // message wait for them.
        canViewCost = perCost;
        canViewAmount = perAmt;
    }
    /**
     * 设置远程设备
     * @param mac  远程藍牙设备
     */
    public void setRemoteDevice(String mac)
    {
        // Ignored while Bluetooth is off or when the address is empty, so the previous device
        // stays selected.
        if (isBluetoothOn() && !BillUtils.isEmptyValue((Object) mac))
        {
            // The device is replaced only when none is set or the address differs from the current
            // device's string form; values starting with "http" are never treated as device
            // addresses.
            if (remoteDevice == null || (!mac.equals(remoteDevice.toString())))
            {
                if (!mac.startsWith("http"))
                {
                    // The old connection is closed first so the next print connects to the newly
                    // chosen device.
                    closeSocket();
                    remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
                }
            }
        }
    }

    /**
     * The config rows are kept for fillPrintData, and the first row's "ifallow" text becomes the
     * receipt prefix encoded with the charset current at this call, so a later charset change does
     * not re-encode it.
     */
    public void setPrintConfig(List<Map<String, String>> items) {
        printConfigList=items;
        if (!BillUtils.isEmptyValue(items))
        {
            String content = items.get(0).get("ifallow");
            try
            {
                prefixBytes = content.trim().getBytes(charsetName);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }
    //endregion
}
