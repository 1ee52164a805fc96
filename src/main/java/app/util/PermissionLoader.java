/*
 * Loads permission flags, numeric settings and default document settings for one settingKey
 * through a DataLoader, and keeps the results in static maps shared by all instances. setCallback
 * stores the callback and also calls loadSettings, so setOrderType must come first: orderType is
 * appended to the key and also sent as a query parameter. loadSettings answers from the cache when
 * it can. Otherwise it builds a parameter list whose first value selects the query, and
 * dataCallback parses the returned rows through applyRow, caches them and hands the callback a
 * PermissionMap copy. openOrderAdd chains three such loaders before it opens BaseOrderAdd, and
 * clearCache resets all static state.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseOrderAdd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionLoader {
    /**
     * Keyed by the full settingKey, including any orderType suffix added by setOrderType. Entries
     * last until clearCache.
     */
    private final static Map<String, Map<String, Boolean>> permissionCache = new HashMap<>();
    /**
     * Keys are either an item name followed by orderType (item "X" with orderType 5 gives "X5")
     * or, for System_Demail rows, the bare 小数项目 value.
     */
    private final static Map<String, Double> numericValues = new HashMap<>();
    /**
     * Rows from the "defultset" query. openOrderAdd reads rows 0 and 2 to 5, so it expects at
     * least six rows.
     */
    private static List<Map<String, String>> defaultSettings;
    /**
     * loadSettings adds one id per key, in this order, after the query code. For each key it reads
     * the JSON field named key plus "id", for example "handinid".
     */
    private final static String orderKeys[] = { "handin",
            "depart", "customer", "purchase", "outstore", "instore", "payaccount",
            "inaccount", };

    /**
     * Held weakly. Once the context is gone, both callbacks below drop the result without calling
     * callback or errorListener.
     */
    private WeakReference<Context> contextRef;
    private String settingKey;
    private app.data.DataLoader loader;
    app.data.DataCallback dataCallback = new app.data.DataCallback() {
        @Override
        public void handleError(String message, Exception ex) {
            if (ex != null)
                ex.printStackTrace();

            if (contextRef != null && contextRef.get() != null) {
                DialogUtil.showToast(contextRef.get(), message);

                if (errorListener != null)
                    errorListener.onError(message);
            }
        }

        @Override
        public void onListLoaded(List<Map<String, String>> table, String[] fields,
                              boolean denied) {
            if (contextRef != null && contextRef.get() != null) {
                // For default settings the callback receives null instead of a map; the rows are
                // kept only in defaultSettings.
                if (settingKey.contains("defultset")) {
                    defaultSettings = table;
                    if (callback != null) {
                        callback.onLoaded(null);
                    }
                } else {
                    // A denied result only shows a toast: nothing is cached and the callback is
                    // not called.
                    if(!denied){
                        for (Map<String, String> map : table) {
                            applyRow(map);
                        }

                        if ("System_Demail".equals(settingKey)) {
                            // Scales are read from fixed row positions, so this table needs at
                            // least six rows.
                            BillUtils.quantityScale = CommonUtil.toIntOrZero(table.get(3).get("小数位数"));
                            BillUtils.amountScale = CommonUtil.toIntOrZero(table.get(0).get("小数位数"));
                            BillUtils.moneyScale = CommonUtil.toIntOrZero(table.get(2).get("小数位数"));
                            BillUtils.ratioScale = CommonUtil.toIntOrZero(table.get(5).get("小数位数"));
                            BillUtils.countScale = CommonUtil.toIntOrZero(table.get(4).get("小数位数"));
                            BillUtils.pointScale = CommonUtil.toIntOrZero(table.get(1).get("小数位数"));
                        }
                        // The live map is cached, and the callback gets a PermissionMap copy in
                        // which a missing key reads as false.
                        permissionCache.put(settingKey, permissions);
                        if (callback != null) {
                            callback.onLoaded(new PermissionMap(permissions));
                        }
                    }else{
                        DialogUtil.showToast(contextRef.get(), "你没有该权限");
                    }
                }
            }
        }
    };
    private Map<String, Boolean> permissions;
    private int orderType;
    private ErrorListener errorListener;

    public interface ErrorListener {
        public void onError(String message);
    }

    public static interface PermissionCallback {
        public void onLoaded(Map<String, Boolean> permissions);
    }

    private PermissionCallback callback;

    public PermissionLoader(Context context, String settingKey) {
        this.contextRef = new WeakReference<>(context);
        this.settingKey = settingKey;
        loader = ApiFactory.getStrategy(context, 1);

        // A cached map is reused as-is, so rows applied later are added to that same map.
        if (permissionCache.get(settingKey) == null) {
            permissions = new PermissionMap();
        } else {
            permissions = permissionCache.get(settingKey);
        }
    }

    /**
     * Also clears the print thread's permissions, so the next load of every key goes back to the
     * loader.
     */
    public static void clearCache() {
        permissionCache.clear();
        numericValues.clear();
        PrintThread.getInstance().setPermissions(null, null);
        defaultSettings = null;
    }

    public static Map<String, Double> getNumericValues() {
        return numericValues;
    }

    /**
     * The first loader starts loading as soon as setCallback runs. When there is no saved
     * "defultset" preference it calls back with null at once, so the chain still continues. The
     * System_Demail load has no callback and runs alongside the order-type load, which starts
     * next.
     */
    public static void openOrderAdd(final Context context,
                                    final int orderTypeId, final String orderTypeName,
                                    final Bundle extras) {
        new app.util.PermissionLoader(context, "defultset")
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        if (context != null) {
                            new app.util.PermissionLoader(context,
                                    "System_Demail").loadSettings();
                            app.util.PermissionLoader loader = new app.util.PermissionLoader(
                                    context, "order_type_conf");
                            loader.setOrderType(orderTypeId);
                            loader.setCallback(new PermissionCallback() {
                                @Override
                                public void onLoaded(
                                        Map<String, Boolean> permissions) {
                                    // permissions is a PermissionMap, so a missing 录入 key gives
                                    // false rather than null.
                                    if (permissions.get("录入") ) {
                                        Intent intent = new Intent(context,
                                                BaseOrderAdd.class);
                                        intent.putExtra("ordertypeid",
                                                orderTypeId);
                                        intent.putExtra("ordertypename",
                                                orderTypeName);

                                        if(defaultSettings != null){
                                            Map<String, String> table = defaultSettings.get(0);

                                            String defaultop = PrefUtils.getString(
                                                    PrefUtils.getAppPreferences(context), "defultset", null);
                                            JSONObject obj = null;
                                            try {
                                                // Each getString throws JSONException for a missing
                                                // key. The catch then leaves the values already
                                                // written in place, and the intent is still built.
                                                obj = new JSONObject(defaultop);
                                                table.put("phone", obj.getString("phone"));
                                                table.put("tel", obj.getString("tel"));
                                                defaultSettings.get(2).put("add", obj.getString("customeradd"));
                                                defaultSettings.get(3).put("add", obj.getString("purchaseadd"));
                                                defaultSettings.get(4).put("out_hw", obj.getString("out_hw"));
                                                defaultSettings.get(5).put("in_hw", obj.getString("in_hw"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            intent.putExtra("defultset", new ParcelableList(defaultSettings));
                                        }
                                        if (extras != null)
                                            intent.putExtras(extras);

                                        // Taken after extras are merged, so the cached bundle
                                        // matches what the activity receives.
                                        BillUtils.cachedBundle = intent.getExtras();
                                        context.startActivity(intent);
                                    } else {
                                        DialogUtil.showToast(context, "你没有权限执行该行为");
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 加载一条权限
     *
     * @param map 解释权限
     */
    private void applyRow(Map<String, String> map) {
        // Rows are sorted by their shape: 权限项 rows, QXCode rows, a lone 权限 status row, and
        // otherwise by the settingKey family. In the non-ordergoods branch a positive 值 is also
        // stored numerically; for example 值 "2" with orderType 5 stores 2.0 under 权限项 + "5".
        if (map.containsKey("权限项")) {
            if(settingKey.contains("ordergoods")){
                if(CommonUtil.toIntOrZero(map.get("单据类型ID")) > 0){
                    permissions.put(map.get("权限项"),CommonUtil.isTrue(map.get("权限")));
                }else{
                    permissions.put(map.get("权限项"), CommonUtil.isTrue(map.get("权限")));
                }
            }else{
                permissions.put(
                        BillUtils.concatSerializables(new String[]{map.get("权限项"), map.get("Direction")}),
                        CommonUtil.isTrue(map.get("权限")));
                if (CommonUtil.toBigDecimal(map.get("值")).doubleValue() > 0) {
                    numericValues.put(map.get("权限项") + orderType,
                            CommonUtil.toBigDecimal((map.get("值"))).doubleValue());
                }
            }
        }else if(map.containsKey("QXCode")){
            permissions.put(map.get("QXCode"), CommonUtil.isTrue(map.get("QXValue")));
        }else if(map.get("权限") != null){
            // A lone status row sets the settingKey itself to true for "1" or false for "0". "-1"
            // and "-2" only show a toast, and any other value is ignored.
            if("1".equals(map.get("权限"))){
                permissions.put(settingKey, true);
            }else if("0".equals(map.get("权限"))){
                permissions.put(settingKey, false);
            }else if("-1".equals(map.get("权限"))){
                if(contextRef != null){
                    DialogUtil.showToast(contextRef.get(),"明细权限项参数不正确");
                }
            }else if("-2".equals(map.get("权限"))){
                if(contextRef != null){
                    DialogUtil.showToast(contextRef.get(), "基本信息类型参数不正确");
                }
            }
        } else if(settingKey.contains("systemconfig")){
            // A positive integer 值 is also kept as a number under 内容 + orderType, for example 内容
            // "X", 值 "3" and orderType 2 give "X2" = 3.0.
            if(CommonUtil.toIntOrZero(map.get("值")) > 0) {
                permissions.put(map.get("内容"), CommonUtil.isTrue(map.get("值")));
                numericValues.put(map.get("内容") + orderType, (CommonUtil.toBigDecimal(map.get("值")).doubleValue()));
            }else{
                permissions.put(map.get("内容"), CommonUtil.isTrue(map.get("值")));
            }
        } else if (settingKey.contains("System_Demail")) {
            numericValues.put(map.get("小数项目"), CommonUtil.toBigDecimal(map.get("小数位数"))
                    .doubleValue());
        }else if(settingKey.contains("multi_audit")){
            permissions.put("多级审核" + orderType, CommonUtil.isTrue(map.get("多级审核")));
        }
    }

    /**
     * 请求数据
     */
    public void loadSettings() {
        // On a cache hit the callback runs at once, inside setCallback, and no request is sent.
        if (permissionCache.get(settingKey) != null) {
            if (callback != null) {
                callback.onLoaded(new PermissionMap(permissionCache
                        .get(settingKey)));
            }
        } else {
            // The first value added selects the query and the rest are its parameters. The order
            // matters, and the order_type_conf and systemconfig branches place orderType and the
            // user id in opposite positions.
            List list = new ArrayList<>();
            if ("model".equals(settingKey)) {
                list.add(85);
                list.add(BaseApplication.getEffectiveUserId());
            } else if ("ordergoods".equals(settingKey)) {
                list.add(81);
                list.add(BaseApplication.getEffectiveUserId());
            } else if (settingKey.contains("order_type_conf")) {
                list.add(95);// 按 orderType 读权限
                list.add(orderType);
                list.add(BaseApplication.getEffectiveUserId());
            }else if(settingKey.contains("systemconfig")){
                list.add(97);//系统设置 按 orderType 读权限
                list.add(BaseApplication.getEffectiveUserId());
                list.add(orderType);
            } else if(settingKey.contains("multi_audit")){//审核权限
                list.add(299);
                list.add(orderType);
            } else if ("defultset".equals(settingKey)) {
                // defaultSettings is cleared first, so a failed or empty load leaves it null. In
                // the loop, a key whose id field is missing or not positive adds -1; for example
                // "departid":"7" adds 7.
                defaultSettings = null;
                String defaultop = PrefUtils.getString(
                        PrefUtils.getAppPreferences(contextRef.get()),
                        "defultset", null);
                JSONObject obj = null;
                if (defaultop != null){
                    try {
                        obj = new JSONObject(defaultop);
                        list.add(99);
                        for (String key : orderKeys) {
                            int id = -1;
                            if (obj.has(key)
                                    && CommonUtil.toIntOrZero(obj.getString((key + "id"))) > 0) {
                                id = obj.getInt((key + "id"));
                            }
                            list.add(id);
                        }
                        list.add(BaseApplication.getEffectiveUserId());

                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("System_Demail".equals(settingKey) && !numericValues.containsKey("单价小数位") && !numericValues.containsKey("单价")) {
                list.add(78);
                list.add(BaseApplication.getEffectiveUserId());
            }

            // With an empty list only "defultset" gets a callback. Any other key that matched no
            // branch never calls back.
            if (list.size() > 0) {
                loader.load(dataCallback, list);
            } else {
                if ("defultset".equals(settingKey)) {
                    if (callback != null) {
                        callback.onLoaded(null);
                    }
                }
            }
        }
    }

    /**
     * @param orderType 当前订单的类型。通过该类型，解释明细权限码的含义。
     */
    public void setOrderType(int orderType) {
        // Appends to the current key on every call. "order_type_conf" with 12 becomes
        // "order_type_conf12", and a second call would append again.
        this.orderType = orderType;
        if (this.settingKey != null) {
            this.settingKey = settingKey + orderType;
        }
    }

    public int getOrderType() { return orderType; }

    public PermissionCallback getCallback() { return callback; }

    public ErrorListener getErrorListener() { return errorListener; }

    public void setLoader(app.data.DataLoader loader) {
        this.loader = loader;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Loading starts here, so the key and orderType must already be set, and a cached key calls
     * back before this method returns.
     */
    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
        loadSettings();
    }

    /**
     * 支持获取未经查询的权限
     */
    private final static class PermissionMap extends HashMap {
        PermissionMap() {
            super();
        }
        PermissionMap(Map map){
            super(map);
        }
        @Override
        public Object get(Object key){
            return getPermission(key);
        }


        public Boolean getPermission(Object key) {
            return containsKey(key) && CommonUtil.isTrue(super.get(key));
        }


    }
}
