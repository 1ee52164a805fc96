/*
 * Backs a RecyclerView of document rows, where each row is a Map<String,String> edited in place
 * and mirrored into an OrderCacheDb. Rows arrive through appendItem or addItemAt, both of which go
 * to addOrMerge. That method normalizes the row, then either folds it into a matching existing row
 * found by indexOfItem or inserts it, recalculates its line through BillUtils, and saves it to the
 * store. bindHolder attaches focus listeners to the quantity and price fields; losing focus
 * commits the typed text into the map, recalculates, rebinds and asks the OrderAddFragment2
 * listener to recount totals. setListener, setDataStore and setLayoutManager must be called before
 * rows are added, saved or focused, because those paths use the three fields without null checks.
 * Every change to the row list runs under a lock on the context.
 */
package app.report;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.EDchoiceActivility;
import com.fensatra.t1fx.activity.GoodsBatchfilter;
import com.fensatra.t1fx.activity.SalesHistory;
import com.fensatra.t1fx.activity.SerialNumChoose;

import app.billing.OrderCacheDb;
import app.data.DataCallback;
import app.order2.OrderAddFragment2;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PrefUtils;
import app.util.SwipeTouchCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocAddAdapter extends RecyclerView.Adapter {

    /**
     * Holds the context for system services and preferences. It is also the monitor that
     * serializes every change to rows in addOrMerge, removeItem2, setItems, moveItem and the
     * focus-loss commits.
     */
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Receives edit, recount, unit-choice and price-fetch calls, and starts the chooser
     * activities. Each chooser uses the row's adapter position as its request code so the result
     * can be routed back to that row.
     */
    private OrderAddFragment2 listener;
    /**
     * The live row list. setItems stores the caller's list reference and getItems returns it, so
     * both sides share one list.
     */
    private List<Map<String, String>> items;
    /**
     * Set by setPriceVisibility. When showPrice is false, the price, amount and cost views show
     * "***" and the price field is made unfocusable, whatever showCost says.
     */
    private boolean showCost;
    private boolean showPrice;
    /**
     * Selects layout, popup entries, merge and serial rules. DocItemHolder reads it only when a
     * holder is created, so holders built before setOrderType keep the old layout changes.
     */
    private int orderType;
    /**
     * Permission flags looked up by key at bind time. For example, "允许修改数量" enables the quantity
     * field and "允许修改单据单价" enables the price field.
     */
    private Map<String, Boolean> permissions;
    private boolean showAvailable;
    /**
     * When true, an added row that matches an existing one is accumulated into it instead of being
     * inserted. loadMergeSetting forces this to true for order type 1002.
     */
    private boolean mergeGoods;
    /**
     * With manualCost set, rows whose "成本算法" is "手工指定" only merge when their batch, date, cost and
     * location fields also match in indexOfItem.
     */
    private boolean manualCost;
    /**
     * In select mode, removeItem2 keeps rows that have a positive ListID in the list and negates
     * that id, so they are hidden rather than dropped.
     */
    private boolean selectMode;
    private boolean highlightShortage;
    /**
     * Recomputed by setOrderType from BillUtils.isOrderCode. While true, the row popup does not
     * offer the "序列号" entry.
     */
    private boolean serialLocked = false;

    /**
     * The quantity normalizeItem gives a new non-serial row whose quantity is empty. It is "" when
     * the "defaultnum" preference is absent.
     */
    private String defaultNum;
    private LinearLayoutManager layoutManager;
    private OrderCacheDb dataStore;
    /**
     * Created once, by the first scrollToItem call, and then retargeted to each new row. Its
     * translation range stays fixed at ±3% of the first row's measured width.
     */
    private ObjectAnimator shakeAnimator;
    private SwipeTouchCallback focusHelper;


    /**
     * A single reused map. getNameToSerial clears and refills it on each call, so any map a caller
     * holds changes on the next call.
     */
    private final Map<String, String> nameToSerial = new HashMap<String, String>();


    /**
     * Reads the display preferences once. loadMergeSetting runs here while orderType is still 0,
     * so setOrderType has to reload the merge flag for the real type.
     */
    public DocAddAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<Map<String, String>>();
        this.permissions = new HashMap<String, Boolean>();
        final SharedPreferences settings = PrefUtils.getAppPreferences(this.context);
        // The "isshowvail" preference turns on the available-quantity line in bindDisplay for
        // every order type except 1002.
        this.showAvailable = settings.getBoolean("isshowvail", false);
        this.defaultNum = settings.getString("defaultnum", null);
        if (this.defaultNum == null) {
            this.defaultNum = "";
        }

        this.loadMergeSetting();
    }

    /**
     * Attaches the listeners again on every bind. Each callback looks up
     * holder.getAdapterPosition() when it fires, because the bound position can change after
     * inserts, removals or moves.
     */
    private void bindHolder(final DocItemHolder holder, int position) {

        final Map<String, String> item = getItem(position);
        if (item == null) {
            return;
        }

        // When checkValueRange flags the row's "折后金额", the quantity and all amount fields are
        // reset to "0" before the row is shown.
        if (CommonUtil.checkValueRange(item.get("折后金额"), this.context, true)) {
            item.put("数量", "0");
            item.put("金额", "0");
            item.put("折后金额", "0");
            item.put("成本金额", "0");
        }

        // ListID 为负的行已被删除，不显示
        if (CommonUtil.toIntOrZero(item.get("ListID")) < 0) {
            holder.mainLayout.setVisibility(View.GONE);
            holder.blankLine.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.blankLine.setVisibility(View.VISIBLE);
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.editItem(holder.getAdapterPosition());
                    }
                }
            });
        }

        // noEdit is true when the row does not require choosing serials. The field is then typed
        // into directly. Otherwise it is not focusable but clickable, and a tap opens the serial
        // chooser instead of the keyboard.
        final boolean noEdit = !isSerialRequiredAt(position);
        holder.numberEdit.setFocusable(noEdit);
        holder.numberEdit.setFocusableInTouchMode(noEdit);
        holder.numberEdit.setClickable(!noEdit);
        if (noEdit) {
            holder.numberEdit.setOnClickListener(null);
        } else {

            // swapFocus runs first so that any other field with pending text commits it before the
            // chooser starts. The row is looked up again at click time.
            holder.numberEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    swapFocus();
                    Map<String,String> item= getItem(holder.getAdapterPosition());
                    if (listener != null && item!=null && isSerialRequired(item)) {
                        openSerialChooser(item, holder.getAdapterPosition());
                    }
                }
            });
        }

        // Losing focus commits the typed quantity into the row. Gaining focus scrolls the next row
        // into view when this row sits at or past the last visible position.
        holder.numberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final int position = holder.getAdapterPosition();
                if (!hasFocus) {

                    Map<String, String> orderItem = getItem(position);
                    if (orderItem == null) {
                        return;
                    }
                    // Holds the same lock as addOrMerge and removeItem2, so a commit cannot
                    // interleave with a merge or a removal on the same rows.
                    synchronized (context) {

                        String value = ((EditText) v).getText().toString();
                        // Out-of-range text is discarded by rebinding from the map, which puts the
                        // stored quantity back into the field.
                        if (CommonUtil.checkValueRange(value, context, true)) {
                            bindDisplay(holder, position);
                            return;
                        } else if (isNoteMode()) {
                            orderItem.put("notes", value);
                            return;
                        }

                        // 检验数量是否低于序列号已登记数量
                        if (orderType != 1002 && isRowLockedAt(position)) {
                            // The typed value is truncated with intValue. For example, "2.7"
                            // becomes 2, and if the serial string counts 3 entries the value is
                            // raised to "3" with a toast.
                            int qty = CommonUtil.toBigDecimal(value).intValue();
                            int regCount = BillUtils.countItems(orderItem.get("序列号"));
                            if (qty < regCount) {
                                DialogUtil.showToast(context, "输入数量低于序列号数量");
                                value = String.valueOf(regCount);
                            }
                        }

                        // The old quantity is read before the write so that an unchanged value can
                        // skip the recount and the price fetch further down.
                        BigDecimal oldNum = CommonUtil.toBigDecimal(orderItem.get("数量"));
                        orderItem.put("数量", CommonUtil.formatDecimal(value, BillUtils.quantityScale));

                        // temp is quantity × "折后单价". If checkValueRange flags either the quantity
                        // or this product, the quantity is forced to "0" before recalcLine runs.
                        String temp = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(orderItem.get("数量")).multiply(CommonUtil.toBigDecimal(orderItem.get("折后单价"))));
                        if (CommonUtil.checkValueRange(orderItem.get("数量"), context, true) || CommonUtil.checkValueRange(temp, context, true)) {
                            orderItem.put("数量", "0");
                        }

                        // 重算价格
                        BillUtils.recalcLine(orderItem, context);

                        // Rebinds so the field shows the formatted, possibly raised or zeroed,
                        // stored quantity rather than the raw text.
                        bindDisplay(holder, position);

                        if (listener == null) {
                            return;
                        }

                        // An unchanged quantity stops here, after the rebind but before the
                        // recount and any price fetch.
                        if (oldNum.compareTo(CommonUtil.toBigDecimal(orderItem.get("数量"))) == 0) {
                            return;
                        }

                        // 重算
                        listener.recountMoney(orderItem);

                        // 先进先出成本时重新取价
                        if (orderType == 7 && "先进先出".equals(orderItem.get("成本算法"))) {
                            // Runs only for order type 7 rows whose "成本算法" is "先进先出", because
                            // their price depends on quantity. The callback resolves the row again
                            // from the holder's current position, since rows may have moved while
                            // the request ran.
                            listener.getGoodPrice(orderItem, true, new DataCallback() {
                                @Override
                                public void onListLoaded(List<Map<String, String>> data, String[] elementNames, boolean isNoMoreData) {
                                    if (isNoMoreData) {
                                        return;
                                    }

                                    int p = holder.getAdapterPosition();
                                    Map<String, String> orderItem =  getItem(p);
                                    if (orderItem == null) {
                                        return;
                                    }

                                    // Every key in the first returned record overwrites the row.
                                    // Then "折后单价" is set from the returned "折扣单价" at amountScale.
                                    Map<String, String> item = data.get(0);
                                    for (String key : item.keySet()) {
                                        orderItem.put(key, item.get(key));
                                    }

                                    orderItem.put("折后单价", CommonUtil.formatDecimal(orderItem.get("折扣单价"), BillUtils.amountScale));

                                    BillUtils.recalcLine(orderItem, context);
                                    bindDisplay(holder, p);

                                    // The recount is skipped when the fragment no longer has a
                                    // view.
                                    if ((!(listener == null)) && (listener.getView() != null)) {
                                        // 重算
                                        listener.recountMoney(orderItem);
                                    }
                                }

                                // Errors are ignored, and the row keeps the values committed
                                // before the fetch.
                                @Override
                                public void handleError(String method, Exception ex) {
                                }
                            });
                        }
                    }
                } else {
                    // The row gains focus. If a next row exists and this row is at or below the
                    // last visible position, the next row is scrolled into view so the user can
                    // keep moving down.
                    if (position + 1 < itemCount() && position >= layoutManager.findLastVisibleItemPosition()) {
                        if (position + 1 < itemCount()) {
                            layoutManager.scrollToPosition(position + 1);
                        } else {
                            layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                        }
                    }
                }
            }
        });

        // Losing focus commits a new price. It rebinds without change when there is no listener,
        // when the formatted price equals the stored "单价", or when the price is out of range.
        holder.priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final int position = holder.getAdapterPosition();

                if (!hasFocus) {
                    Map<String, String> orderItem = getItem(position);
                    if (orderItem == null) {
                        return;
                    }
                    synchronized (context) {
                        BigDecimal oldPrice = CommonUtil.toBigDecimal(orderItem.get("单价"));
                        String newPrice = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(holder.priceEdit.getText().toString()), BillUtils.amountScale);
                        if (listener == null || CommonUtil.toBigDecimal(newPrice).compareTo(oldPrice) == 0
                                || CommonUtil.checkValueRange(newPrice, context, true)) {
                            bindDisplay(holder, position);
                            return;
                        }

                        orderItem.put("单价", newPrice);
                        // "折后单价" is "单价" × "折扣" / 100, rounded half-up at amountScale. For
                        // example, 12.50 with a discount of 80 gives 1000.00 / 100 = 10.00.
                        orderItem.put("折后单价", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(newPrice).multiply(CommonUtil.toBigDecimal(orderItem.get("折扣"))).divide(BillUtils.HUNDRED, BillUtils.amountScale, BigDecimal.ROUND_HALF_UP), BillUtils.amountScale));

                        // 重算价格
                        BillUtils.recalcLine(orderItem, context);

                        bindDisplay(holder, position);

                        // 重算
                        listener.recountMoney(orderItem);
                    }
                } else {
                    if (position + 1 < itemCount() && position >= layoutManager.findLastVisibleItemPosition()) {
                        if (position + 1 < itemCount()) {
                            // Unlike the quantity field, this places the next row at the top of
                            // the list with a zero offset.
                            layoutManager.scrollToPositionWithOffset(position + 1, 0);
                        } else {
                            layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                        }
                    }
                }
            }
        });

        // Tapping the quantity area selects the whole value and restarts input, so the keyboard
        // picks up the new selection.
        holder.numberLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.numberEdit.selectAll();
                //*refresh the softkeyboard status.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.restartInput(holder.numberEdit);
            }
        });

        // Swipe handling is turned off on touch down and up. On up or cancel, a non-empty value is
        // selected entirely. Returning false leaves EditText's own focus and cursor handling in
        // place.
        holder.numberEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (focusHelper != null) focusHelper.setSwipeEnabled(false);
                    if (holder.numberEdit.length() > 0) {
                        holder.numberEdit.selectAll();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.restartInput(holder.numberEdit);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (focusHelper != null) focusHelper.setSwipeEnabled(false);
                }
                return false;
            }
        });

        // Hidden for payment order types, and for order type 1002 rows that are not
        // serial-managed.
        holder.moreButton.setVisibility((orderType == 1002 && !isRowLocked(item)) || BillUtils.isPaymentType(orderType) ? View.GONE : View.VISIBLE);

        // Builds a fresh popup from menu_main on each click. Entries are then removed by id, or
        // added by title, according to the order type and the row.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swapFocus();
                final Map<String, String> curorder = getItem(holder.getAdapterPosition());
                if (curorder == null) {
                    return;
                }
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.inflate(R.menu.menu_main);

                // The batch entry stays only for order type 4 rows whose "成本算法" is "手工指定".
                if (orderType != 4 || !"手工指定".equals(curorder.get("成本算法"))) {
                    popupMenu.getMenu().removeItem(R.id.action_batch);
                }

                // The unit entry stays only outside order type 1002 and when "允许修改单位" is true.
                // When it is removed, a "货位" entry is added by title. For type 1002 that happens
                // only if the row has "SN_Syb" with "加权平均", or has no "批次".
                if (!(orderType != 1002 && CommonUtil.isTrue(permissions.get("允许修改单位")))) {
                    popupMenu.getMenu().removeItem(R.id.action_unit);

                    if (orderType != 1002 || orderType == 1002 && (curorder.containsKey("SN_Syb")
                            && "加权平均".equals(curorder.get("成本算法")) || !curorder.containsKey("批次")))
                        popupMenu.getMenu().add("货位");
                }

                // Sales history is offered only for order types 6 and 1.
                if (orderType != 6 && orderType != 1) {
                    popupMenu.getMenu().removeItem(R.id.action_sale_history);
                }

                // Serial-managed rows get a "序列号" entry unless serialLocked is set for this order
                // type.
                if (isRowLocked(curorder) && !serialLocked) {
                    popupMenu.getMenu().add("序列号");
                }

                // The click listener is attached after show. It still receives the selection,
                // because the selection is delivered later on the UI thread.
                if (popupMenu.getMenu().hasVisibleItems()) {
                    popupMenu.show();
                }


                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // If the holder is detached, its position is -1, so the row is found again
                        // through indexOfItem. If it still cannot be found, nothing happens.
                        int position = holder.getAdapterPosition();
                        if (position < 0) {
                            position = indexOfItem(curorder);
                        }
                        if (position >= 0) {
                            // Entries added by title are matched by title. Entries inflated from
                            // the menu are matched by id.
                            if ("货位".equals(item.getTitle())) {
                                // Opens the location chooser with callno 113 and the row position
                                // as the request code, so the fragment can write the chosen
                                // location back to that row.
                                Intent intent = new Intent(context, EDchoiceActivility.class);
                                intent.putExtra("callno", 113);
                                intent.putExtra("title", "货位选择列表");
                                intent.putExtra("stockid", listener.getStockId(curorder));
                                intent.putExtra("goodsid", CommonUtil.toIntOrZero(curorder.get("商品ID")));
                                listener.startActivityForResult(intent, position);
                            } else if ("序列号".equals(item.getTitle())) {
                                openSerialChooser(curorder, position);
                            } else if (item.getItemId() == R.id.action_unit) {
                                if (listener != null && position < itemCount()) {
                                    listener.chooseUnit(position);
                                }
                            } else if (item.getItemId() == R.id.action_batch) {
                                Intent intent = new Intent(context, GoodsBatchfilter.class);
                                intent.putExtra("goodsid", CommonUtil.toIntOrZero(curorder.get("商品ID")));
                                // isStrict tells the batch filter whether this row requires
                                // choosing serials.
                                intent.putExtra("isStrict", isSerialRequiredAt(position));
                                intent.putExtra("stockid", listener.getStockId(curorder));
                                listener.startActivityForResult(intent, position);

                            } else if (item.getItemId() == R.id.action_sale_history) {
                                // Sales history needs no result, so it uses startActivity. The
                                // partner id comes from the fragment's data bundle and defaults to
                                // 0.
                                Intent intent = new Intent(context, SalesHistory.class);
                                intent.putExtra("商品ID", CommonUtil.toIntOrZero(curorder.get("商品ID")));
                                intent.putExtra("title", BillUtils.toStringOrEmpty(curorder.get("名称")) + "历史售价");
                                intent.putExtra("storeId", listener.getStockId(curorder));
                                intent.putExtra("partnerid", listener.getDataBundle().getInt("partnerid", 0));
                                listener.startActivity(intent);
                            }
                        }

                        return false;
                    }
                });
            }

        });

        //refresh display
        bindDisplay(holder, position);
    }

    /**
     * Opens SerialNumChoose for one row, passing its current serial string and the row position as
     * the request code. canAdd is true when the row does not require choosing serials, for order
     * types 1002, 4 and 0, or for type 14 when getStockNum() is 2. isPick is true outside those
     * same types 4, 0 and 14-with-2; for type 1002 it also needs "加权平均" or a "批次" key.
     */
    private void openSerialChooser(final Map<String, String> curorder, final int position) {
        swapFocus();
        Intent intent = new Intent(context, SerialNumChoose.class);
        intent.putExtra("serialNum", curorder.get("序列号"));
        intent.putExtra("ordertypeid", orderType);
        intent.putExtra("stockID", listener.getStockId(curorder));
        intent.putExtra("canAdd",!isSerialRequired(curorder) || orderType == 1002 || orderType == 4 || orderType == 0 || (orderType == 14 && listener.getStockNum() == 2));
        intent.putExtra("isPick", orderType != 4 && orderType != 0 && (orderType != 14 || listener.getStockNum() != 2) && (orderType != 1002 || "加权平均".equals(curorder.get("成本算法")) || curorder.containsKey("批次")));
        // 无货位不允许弹选择框
        if (BillUtils.hasSerialManageOnly(curorder, orderType) && CommonUtil.toIntOrZero(curorder.get("货位ID")) <= 0 && listener.isTrayEnabled(curorder)) {
            if (orderType != 1002) {
                DialogUtil.showConfirm(context, "请先选择货位", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent intent = new Intent(context, EDchoiceActivility.class);
                        intent.putExtra("callno", 113);
                        intent.putExtra("title", "货位选择列表");
                        intent.putExtra("stockid", listener.getStockId(curorder));
                        intent.putExtra("goodsid", CommonUtil.toIntOrZero(curorder.get("商品ID")));
                        listener.startActivityForResult(intent, position);
                    }
                });
                return;
            } else {
                intent.putExtra("isPick", false);
            }
        }

        // Missing product, location or batch ids are passed as 0 through toIntOrZero.
        intent.putExtra("prod_ID", CommonUtil.toIntOrZero(curorder.get("商品ID")));
        intent.putExtra("ss_ID", CommonUtil.toIntOrZero(curorder.get("货位ID")));
        intent.putExtra("Prod_Order", CommonUtil.toIntOrZero(curorder.get("批次")));
        listener.startActivityForResult(intent, position);
    }

    // 补全默认数量、折扣和换算率
    private void normalizeItem(Map<String, String> orderItem){
        int serialMgr = CommonUtil.toIntOrZero(orderItem.get("序列号管理ID"));
        if (BillUtils.isEmptyValue(orderItem.get("数量")) || serialMgr > 0) {
            double curNum = CommonUtil.toBigDecimal(orderItem.get("数量")).doubleValue();
            if (orderType != 1002 && !BillUtils.isOrderCode(orderType)) {
                if (curNum > 0 && serialMgr == 1) {
                    orderItem.put("数量", Double.toString(Math.max(BillUtils.countItems(orderItem.get("序列号")), curNum)));
                } else {
                    orderItem.put("数量", serialMgr > 0 ? String.valueOf(BillUtils.countItems(orderItem.get("序列号"))) : defaultNum);
                }

            }
        }

        //默认 100
        if (BillUtils.isEmptyValue(orderItem.get("折扣"))) {
            orderItem.put("折扣", "100");
        }


        // Only null is replaced. "换算率" comes from "单位换算率" when present, otherwise it is "1"; an
        // empty string is kept as it is.
        if (orderItem.get("换算率") == null) {
            if (orderItem.get("单位换算率") == null) {
                orderItem.put("换算率", "1");
            } else {
                orderItem.put("换算率", orderItem.get("单位换算率"));
            }
        }
    }


    // 允许合并时返回相同明细的位置，否则返回 -1
    private int mergeIndexOf(Map<String, String> item) {
        // Merging needs mergeGoods, no note mode, and, for order type 1002, a row carrying
        // "SN_Syb". Otherwise -1 makes addOrMerge insert the row.
        return (orderType != 1002 || item.containsKey("SN_Syb")) && !isNoteMode() && mergeGoods ? indexOfItem(item) : -1;
    }

    /**
     * Copies the row map into the holder's views. It reads permissions and visibility flags on
     * every call, so changes to them show up on the next bind.
     */
    private void bindDisplay(DocItemHolder holder, int position) {
        Map<String, String> orderItem = getItem(position);
        if (orderItem == null) {
            return;
        }

        if (isNoteMode()) {
            // In note mode the name and code views show account labels, the price field edits an
            // amount and the number field edits the note text.
            holder.nameView.setText(BillUtils.concatSerializables("账户名称:", orderItem.get("名称")));
            holder.moneyView.setText(BillUtils.concatSerializables("账户编码:", orderItem.get("商品编码")));
            final String orderTypeName = BillUtils.getOrderTypeName(orderType);
            // Focusability comes from permission keys built from the order type name, for example
            // "允许修改" + name + "金额".
            holder.priceEdit.setFocusable(CommonUtil.isTrue(permissions.get(BillUtils.concatSerializables("允许修改", orderTypeName, "金额"))));
            holder.numberEdit.setFocusable(CommonUtil.isTrue(permissions.get(BillUtils.concatSerializables("允许修改", orderTypeName, "备注"))));

            if (showPrice) {
                BigDecimal price = CommonUtil.toBigDecimal(orderItem.get("单价"));
                // A zero price is shown as an empty field rather than 0.
                holder.priceEdit.setText(price.doubleValue() == 0 ? "" : CommonUtil.formatDecimal(price));
            } else {
                holder.priceEdit.setText("***");
                holder.priceEdit.setFocusable(false);
            }
            holder.numberEdit.setText(orderItem.get("notes"));

        } else {
            String name = orderItem.get("名称");
            // Gift or special-price rows get a suffix. Both "(赠品)" and "(特价)" are four characters,
            // so the red span runs from the name's length to that length + 4, exactly over the
            // suffix.
            if (CommonUtil.isTrue(orderItem.get("赠品")) || BillUtils.toStringOrEmpty(orderItem.get("特价")).contains("特价")) {
                name = BillUtils.concatSerializables(name, BillUtils.concatSerializables(CommonUtil.isTrue(orderItem.get("赠品")) ? "(赠品)" : "(特价)"));
                SpannableString sp = new SpannableString(name);
                sp.setSpan(new ForegroundColorSpan(Color.RED), orderItem.get("名称").length(), orderItem.get("名称").length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(sp);
            } else {
                holder.nameView.setText(orderItem.get("名称"));
            }

            holder.codeView.setText(BillUtils.concatSerializables("商品编码:", orderItem.get("商品编码")));

            // Type 1002 reuses this view for the location name, without changing its visibility.
            // For other types it is shown only when showAvailable is set.
            if (showAvailable && orderType != 1002) {
                holder.availableView.setVisibility(View.VISIBLE);
                holder.availableView.setText(String.format("可用数量:%s", CommonUtil.formatDecimal(orderItem.get("可用数量"), BillUtils.quantityScale)));
            } else if (orderType == 1002) {
                holder.availableView.setText(BillUtils.concatSerializables("货位:", orderItem.get("货位名称")));
            } else {
                holder.availableView.setVisibility(View.GONE);
            }

            BigDecimal num = CommonUtil.toBigDecimal(orderItem.get("数量"));
            // A zero quantity shows as an empty field, and the rest is formatted at quantityScale.
            holder.numberEdit.setText(num.doubleValue() == 0 ? "" : CommonUtil.formatDecimal(num, BillUtils.quantityScale));
            holder.numberEdit.setEnabled(CommonUtil.isTrue(permissions.get("允许修改数量")));

            holder.unitView.setText(orderItem.get("单位名称"));

            if (showPrice) {
                holder.moneyView.setText(BillUtils.concatSerializables("折后金额:", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(orderItem.get("折后金额")), BillUtils.moneyScale)));
                holder.priceEdit.setText(CommonUtil.formatDecimal(orderItem.get("单价"), BillUtils.amountScale));
                // The price can be edited only with "允许修改单据单价" and only when "特价" does not contain
                // "特价".
                holder.priceEdit.setEnabled(CommonUtil.isTrue(permissions.get("允许修改单据单价")) && !BillUtils.toStringOrEmpty(orderItem.get("特价")).contains("特价"));

                if (showCost) {
                    // The shown cost is "成本单价" × "换算率". For example, 2.50 per base unit with a
                    // rate of 12 shows 30.00.
                    String cost = CommonUtil.formatDecimal(CommonUtil.toBigDecimal(orderItem.get("成本单价")).multiply(CommonUtil.toBigDecimal(orderItem.get("换算率"))), BillUtils.amountScale);
                    holder.costPriceView.setText(BillUtils.concatSerializables("成本价:", cost));
                    holder.costMoneyView.setText(BillUtils.concatSerializables("成本金额:", CommonUtil.formatDecimal(orderItem.get("成本金额"), BillUtils.moneyScale)));
                } else {
                    holder.costPriceView.setText("成本价:***");
                    holder.costMoneyView.setText("成本金额:***");
                }
            } else {
                holder.moneyView.setText("折后金额:***");
                holder.priceEdit.setText("***");
                holder.priceEdit.setFocusable(false);
                holder.costPriceView.setText("成本价:***");
                holder.costMoneyView.setText("成本金额:***");
            }

            // A row counts as short when "可用数量" is below "数量", and then every text view turns red.
            if (highlightShortage && CommonUtil.toBigDecimal(orderItem.get("可用数量")).compareTo(CommonUtil.toBigDecimal(orderItem.get("数量"))) < 0) {
                holder.nameView.setTextColor(Color.RED);
                holder.numberEdit.setTextColor(Color.RED);
                holder.moneyView.setTextColor(Color.RED);
                holder.priceEdit.setTextColor(Color.RED);
                holder.numberLabel.setTextColor(Color.RED);
                holder.costPriceView.setTextColor(Color.RED);
                holder.costMoneyView.setTextColor(Color.RED);
                holder.availableView.setTextColor(Color.RED);
                holder.codeView.setTextColor(Color.RED);
                holder.priceNameView.setTextColor(Color.RED);
            } else {
                // Colors are reset explicitly because recycled holders would otherwise keep red
                // text from an earlier row.
                holder.numberEdit.setTextColor(Color.BLACK);
                holder.nameView.setTextColor(Color.BLACK);
                holder.moneyView.setTextColor(Color.BLACK);
                holder.priceEdit.setTextColor(Color.BLACK);
                holder.numberLabel.setTextColor(Color.BLACK);
                holder.costPriceView.setTextColor(Color.BLACK);
                holder.costMoneyView.setTextColor(Color.BLACK);
                holder.availableView.setTextColor(Color.BLACK);
                holder.codeView.setTextColor(Color.BLACK);
                holder.priceNameView.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Folds an incoming row, srcItem, into an existing row, item. Serial-managed rows add by
     * serial, and other rows add the incoming quantity. The merged line is recalculated at the
     * end.
     */
    private void accumulateItem(final Map<String, String> srcItem, final Map<String, String> item) {

        // 先判断是否处理了该序列号
        if (isRowLocked(item)) {
            final String serial = srcItem.get("序列号");

            if (BillUtils.isEmptyValue(serial)) {
                // An incoming serial-managed row without serials adds quantity only when choosing
                // serials is not required.
                if (!isSerialRequired(item)) {
                    BigDecimal curNum = CommonUtil.toBigDecimal(srcItem.get("数量"));
                    if (curNum.doubleValue() == 0) {
                        // A zero or empty incoming quantity counts as 1, so a scan with no
                        // quantity adds one unit.
                        curNum = BigDecimal.ONE;
                    }
                    item.put("数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("数量")).add(curNum), BillUtils.quantityScale));
                }
            } else {
                // Uses a substring check on the existing serial string. A serial already present
                // is not added again, and an alert names it instead.
                if (!BillUtils.toStringOrEmpty(item.get("序列号")).contains(serial)) {
                    if (BillUtils.isEmptyValue(item.get("序列号"))) {
                        item.put("序列号", srcItem.get("序列号"));
                    } else {
                        item.put("序列号", BillUtils.concatSerializables(item.get("序列号"), ",", srcItem.get("序列号")));
                    }
                    // The quantity grows by the number of incoming serials. For example, an
                    // existing 2 plus "A,B" gives 4.
                    item.put("数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("数量")).add(CommonUtil.toBigDecimal(BillUtils.countItems(srcItem.get("序列号")))), BillUtils.quantityScale));
                } else {
                    final Map<String, String> sitem = item;
                    Runnable noticeRunner = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showAlert(context, BillUtils.concatSerializables("商品\"", sitem.get("名称"), "\"已包含序列号", serial), null);
                        }
                    };

                    View curView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                    // When the current thread id is above 1, the alert is posted through the first
                    // visible row view. Otherwise it runs directly.
                    if (Thread.currentThread().getId() > 1) {
                        curView.post(noticeRunner);
                    } else {
                        noticeRunner.run();
                    }
                }
            }
        } else {
            BigDecimal curNum = CommonUtil.toBigDecimal(srcItem.get("数量"));
            if (curNum.doubleValue() == 0) {
                curNum = BigDecimal.ONE;
            }
            item.put("数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(item.get("数量")).add(curNum), BillUtils.quantityScale));
        }

        // A merged quantity that checkValueRange flags is reset to "0" before recalcLine.
        if (CommonUtil.checkValueRange(item.get("数量"), context, true)) {
            item.put("数量", "0");
        }

        // 重算金额
        BillUtils.recalcLine(item, context);
    }

    /**
     * Besides storing the type, this refreshes serialLocked and reloads the per-type merge
     * preference.
     */
    public void setOrderType(int orderType) {
        this.orderType = orderType;
        this.serialLocked = BillUtils.isOrderCode(orderType);

        loadMergeSetting();
    }

    /**
     * Returns the index of the first row matching on "商品ID", "单位ID", "Bill_ID", "List_ID", stock
     * id and tray id, or -1. withCost rows, those with manual cost and "手工指定", or type 1002
     * without "加权平均", must also match batch, date, cost, location and batch document id.
     */
    public int indexOfItem(Map<String, String> info) {
        boolean withCost = (manualCost && "手工指定".equals(info.get("成本算法")))
                || orderType == 1002 && !"加权平均".equals(info.get("成本算法"));
        int goodsId = CommonUtil.toIntOrZero(info.get("商品ID"));
        int unitId = CommonUtil.toIntOrZero(info.get("单位ID"));
        int stockLinkId = CommonUtil.toIntOrZero(listener.getTrayId(info));
        int orderId = CommonUtil.toIntOrZero(info.get("Bill_ID"));
        int linkId = CommonUtil.toIntOrZero(info.get("List_ID"));
        int accInc = -1;
        for (Map<String, String> item : items) {
            accInc++;
            if (CommonUtil.toIntOrZero(item.get("商品ID")) != goodsId) {
                continue;
            }

            if (CommonUtil.toIntOrZero(item.get("单位ID")) != unitId) {
                continue;
            }
            if (CommonUtil.toIntOrZero(item.get("Bill_ID")) != orderId || CommonUtil.toIntOrZero(item.get("List_ID")) != linkId) {
                continue;
            }



            if (listener.getStockId(item) != listener.getStockId(info)) {
                continue;
            }

            if (listener.getTrayId(item) != stockLinkId) {
                continue;
            }

            // The stricter comparison applies only when the existing row has "成本价" and is not
            // deleted. Otherwise the row must have ListID ≥ 0 to match.
            if (withCost && item.get("成本价") != null && CommonUtil.toIntOrZero(item.get("ListID")) >= 0) {
                // 特定成本核算类型
                if (!item.get("批号").equals(info.get("批号"))) {
                    continue;
                }

                if (!item.get("出厂日期").equals(info.get("出厂日期"))) {
                    continue;
                }

                // Costs are compared with compareTo, so "2.5" and "2.50" match.
                if (CommonUtil.toBigDecimal(item.get("成本价")).compareTo(CommonUtil.toBigDecimal(info.get("成本价"))) != 0) {
                    continue;
                }

                if (CommonUtil.toIntOrZero(item.get("货位ID")) != stockLinkId) {
                    continue;
                }

                if (CommonUtil.toIntOrZero(info.get("批次单据编号_ID")) != CommonUtil.toIntOrZero(item.get("批次单据编号_ID"))) {
                    continue;
                }
            } else {
                if (CommonUtil.toIntOrZero(item.get("ListID")) < 0) {
                    continue;
                }
            }

            // accInc was advanced before the checks, so it is the index of this row in items.
            return accInc;
        }

        return -1;
    }

    public void refreshDataStore() {
        dataStore.resetOrderGoods();
    }

    /**
     * Returns false for an out-of-range position. In select mode, a row with a positive ListID
     * stays in the list with a negated id, for example 15 becomes -15, which bindHolder hides.
     * Otherwise the row is removed.
     */
    public boolean removeItem2(int position) {

        Map<String, String> orderItem = getItem(position);
        if (orderItem == null) {
            return false;
        }

        synchronized (context) {

            if (this.selectMode && CommonUtil.toIntOrZero(orderItem.get("ListID")) > 0) {
                orderItem.put("ListID", Integer.toString(-Math.abs(CommonUtil.toIntOrZero(orderItem.get("ListID")))));
            } else {
                this.items.remove(position);
            }
            // Notifies the removal and then calls refresh, which commits focused edits and rebinds
            // every row.
            notifyItemRemoved(position);

            if (orderItem.containsKey("indexID")) {

                // A present "indexID" is negated in the same way, so its sign also marks the row
                // as removed.
                orderItem.put("indexID", String.valueOf(-Math.abs(CommonUtil.toIntOrZero(orderItem.get("indexID")))));
            }

            if (listener != null) {
                // The listener recounts with the removed row itself.
                listener.recountMoney(orderItem);
            }

            refresh();
        }

        return true;
    }

    public int addItemAt(Map<String, String> item, int position) {
        // Returns the merge index when the row merged, otherwise the requested position.
        return addOrMerge(item, position, true);
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setManualCost(boolean manualCost) {
        this.manualCost = manualCost;
    }

    public boolean isRowLockedAt(int position) {
        return isRowLocked(getItem(position));
    }

    /**
     * Serial-managed per BillUtils.hasSerialManage. isSerialRequired uses the stricter
     * hasSerialManageOnly.
     */
    public boolean isRowLocked(Map<String, String> item) {
        return BillUtils.hasSerialManage(item, this.orderType);

    }

    /**
     * Rebuilds the shared map from the serial-managed rows, keyed by "名称". A later row with the
     * same name overwrites an earlier one.
     */
    public Map<String, String> getNameToSerial() {
        nameToSerial.clear();
        for (Map<String, String> item : items) {
            if (isRowLocked(item)) {
                nameToSerial.put(item.get("名称"), item.get("序列号"));
            }
        }

        return nameToSerial;
    }

    public void setHighlightShortage(boolean highlightShortage) {
        this.highlightShortage = highlightShortage;
    }

    public boolean isSerialRequiredAt(int position) {
        return isSerialRequired(getItem(position));
    }

    public boolean isSerialRequired(Map<String, String> item) {
        return BillUtils.hasSerialManageOnly(item, this.orderType);
    }

    public int appendItem(Map<String, String> item) {
        // A position of -1 appends the row, and -1 is also returned for an appended row that did
        // not merge.
        return addOrMerge(item, -1, true);
    }

    public Map<String, BigDecimal> getTotalsByGroup() {

        // Queries the store under getStockNum() - 1, the same key saveItem and setItems write
        // with. With no rows it returns an empty immutable map.
        return itemCount() > 0 ? dataStore.queryTotals(listener.getStockNum() - 1) : Collections.<String, BigDecimal>emptyMap();
    }

    /**
     * Scrolls to a row and shakes it. The shake waits one animation frame and then one view post,
     * so the row has been laid out and can be found by position.
     */
    public void scrollToItem(final int position) {

        layoutManager.scrollToPosition(position);

        layoutManager.postOnAnimation(new Runnable() {
                            @Override
                            public void run() {

                                View curView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
                                if (curView != null) {
                                    curView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final View rowView = layoutManager.findViewByPosition(position);

                                            if (shakeAnimator == null) {
                                                shakeAnimator = ObjectAnimator.ofFloat(rowView, "translationX",
                                                        new float[]{
                                                                rowView.getMeasuredWidth() * -0.03f,
                                                                rowView.getMeasuredWidth() * 0.03f
                                                        });
                                            }

                                            // Cancelling before removing listeners lets a running
                                            // shake's cancel handler reset its previous row to
                                            // zero translation.
                                            shakeAnimator.cancel();
                                            shakeAnimator.removeAllListeners();
                                            shakeAnimator.setDuration(200);
                                            // A 200 ms pass repeated 5 times in reverse mode gives
                                            // six passes, about 1.2 s, swinging between -3% and
                                            // +3% of the width.
                                            shakeAnimator.setRepeatCount(5);
                                            shakeAnimator.setTarget(rowView);
                                            shakeAnimator.setRepeatMode(ValueAnimator.REVERSE);
                                            shakeAnimator.setInterpolator(new DecelerateInterpolator());

                                            shakeAnimator.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {

                                                }

                                                @Override
                                                @TargetApi(11)
                                                public void onAnimationEnd(Animator animation) {

                                                    rowView.setTranslationX(0);
                                                    // Resetting the translation and rebinding all rows
                                                    // leaves no row offset after the shake ends or is
                                                    // cancelled.
                                                    DocAddAdapter.this.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                    rowView.setTranslationX(0);
                                                    DocAddAdapter.this.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            });

                                            shakeAnimator.start();
                                        }
                                    });
                                }
                            }
                        }
        );
    }

    public void setMergeGoods(boolean mergeGoods) {
        this.mergeGoods = mergeGoods;
    }

    public OrderCacheDb getDataStore() {
        return dataStore;
    }

    /**
     * Puts the keyboard on a visible row's quantity field and does nothing for rows off screen.
     * Rows that require serial choice open the serial chooser instead.
     */
    public void focusNumberField(int position) {
        if (position < layoutManager.findFirstVisibleItemPosition() || position > layoutManager.findLastVisibleItemPosition()) {
            return;
        }

        View curView = layoutManager.findViewByPosition(position);
        if (curView == null) {
            return;
        }

        EditText edit = (EditText) curView.findViewById(R.id.number_value);
        if (edit == null) {
            return;
        }

        if (isSerialRequiredAt(position)) {
            openSerialChooser(getItem(position), position);
            return;
        }

        final EditText numberEdit = edit;
        final int numPos = position;
        // Focus is requested on a later pass, after the view is attached and focusable.
        numberEdit.post(new Runnable() {
            @Override
            public void run() {
                numberEdit.selectAll();
                numberEdit.setFocusable(true);
                numberEdit.setFocusableInTouchMode(true);
                numberEdit.requestFocus();
                final InputMethodManager systemService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                systemService.showSoftInput(numberEdit, 0);

                numberEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        // 软键盘未弹出时重试
                        if (!systemService.isAcceptingText() || !systemService.showSoftInput(numberEdit, 0)) {
                            // The whole method runs again on each post until the keyboard accepts
                            // text, or until the row leaves the visible range.
                            focusNumberField(numPos);
                        }
                    }
                });
            }
        });
    }

    public int itemCount() {
        // Null-safe, and the adapter count and every range check use it.
        return items == null ? 0 : items.size();
    }

    public Map<String, String> getItem(int position) {
        // Returns null for any out-of-range position, including -1 from a detached holder. Callers
        // test for null instead of catching exceptions.
        return position >= 0 && position < this.itemCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0L;
    }

    public boolean isMergeGoods() {
        return mergeGoods;
    }

    public void loadMergeSetting() {
        SharedPreferences settings = PrefUtils.getPreferencesById(this.context, this.orderType);
        // Reads per-order-type preferences, with merging on by default. Type 1002 always merges
        // whatever the preference says.
        this.mergeGoods = PrefUtils.getBooleanWithDefault(settings, "mergeGoods", true) || this.orderType == 1002;
    }

    public boolean isNoteMode() {
        // Order types 100 to 103 show accounts with an amount and a note instead of goods with a
        // quantity.
        return orderType == 101 || orderType == 100 || orderType == 103
                || orderType == 102;
    }

    // 在可见行的数量和单价输入框之间切换焦点，否则清除焦点
    public void swapFocus() {
        // Walks the visible child indexes. A focused quantity field moves to the price field of
        // the same row, and the price field moves back. The move happens only if the keyboard is
        // active for the target; otherwise focus is cleared. Losing focus runs the commit
        // listeners in bindHolder, so pending text is saved before whatever the caller does next.
        for (int i = 0; i <= layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition(); i++) {
            View viewGroup = layoutManager.getChildAt(i);
            if (viewGroup == null) {
                continue;
            }

            final View itemView = viewGroup.findFocus();
            if (itemView instanceof EditText) {

                View nextView = null;
                if (itemView.getId() == R.id.number_value) {
                    nextView = viewGroup.findViewById(R.id.price);
                } else if (itemView.getId() == R.id.price) {
                    nextView = viewGroup.findViewById(R.id.number_value);
                }

                InputMethodManager systemService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (nextView != null && systemService.isActive(nextView)) {

                    nextView.setFocusable(true);
                    nextView.setFocusableInTouchMode(true);
                    nextView.requestFocus();
                    systemService.showSoftInput(nextView, 0);
                } else {
                    itemView.clearFocus();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount();
    }

    public List<Map<String, String>> getItems() {
        return this.items;
    }

    public void refresh() {
        // Committing focused edits first keeps typed text from being lost when every row is
        // rebound.
        this.swapFocus();

        super.notifyDataSetChanged();
    }

    // 根据barcode，寻找item
    public int findByBarcode(String barcode) {
        // Returns the first row whose "条码" contains the barcode as a substring, for example "123"
        // inside "0012345", or -1. An empty barcode matches the first row.
        List<Map<String, String>> dataset = this.items;
        for (int i = 0; i < dataset.size(); i++) {
            if (BillUtils.toStringOrEmpty(dataset.get(i).get("条码")).contains(barcode)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Adds or merges one row under the context lock. The merge index is computed before
     * normalizeItem changes the incoming row. Returns the merge index, or the requested position
     * for a new row, which is -1 for an append.
     */
    public int addOrMerge(Map<String, String> item, int position, boolean refreshView) {

        synchronized (context) {
            int mergeAt = this.mergeIndexOf(item);
            this.normalizeItem(item);

            if (mergeAt < itemCount() && mergeAt >= 0) {
                Map<String, String> line = getItem(mergeAt);
                accumulateItem(item, line);
                // After a merge the existing line is the one saved, and the incoming map is not
                // added to the list.
                item = line;
            } else {
                // A new row is recalculated before "换算率" is forced to "1" for type 1002, so that
                // calculation still uses the row's own rate.
                BillUtils.recalcLine(item, this.context);
                if (orderType == 1002) {
                    item.put("换算率", "1");
                }


                if (position < 0) {
                    this.items.add(item);
                } else {
                    this.items.add(position, item);
                }

                if (!CommonUtil.isTrue(item.get("赠品"))) {
                    // Any "赠品" value that CommonUtil.isTrue rejects becomes "否".
                    item.put("赠品", "否");
                }

                if (item.containsKey("成本价")) {
                    item.put("成本单价", item.get("成本价"));
                }
                // "成本金额" = "成本单价" at amountScale × "换算率" × "数量", formatted at moneyScale. For
                // example, 2.50 × 12 × 3 gives 90.00.
                item.put("成本金额", CommonUtil.formatDecimal(CommonUtil.toBigDecimalScaled(item.get("成本单价"), BillUtils.amountScale).multiply(CommonUtil.toBigDecimal(item.get("换算率"))).multiply(CommonUtil.toBigDecimal(item.get("数量"))), BillUtils.moneyScale));

            }

            if (refreshView) {
                this.notifyDataSetChanged();
            }

            // Saved under getStockNum() - 1, so the listener and dataStore must already be set,
            // even when refreshView is false.
            this.saveItem(item, this.listener.getStockNum() - 1);

            return mergeAt < itemCount() && mergeAt >= 0 ? mergeAt : position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View contentView = this.inflater.inflate(R.layout.business_docadd_item, parent, false);
        return new DocItemHolder(contentView);
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Only DocItemHolder is bound, and it is the only holder type this adapter creates.
        if (viewHolder instanceof DocItemHolder) {
            bindHolder((DocItemHolder) viewHolder, position);
        }
    }

    public void setDataStore(OrderCacheDb dataStore) {
        this.dataStore = dataStore;
    }

    public void setListener(OrderAddFragment2 listener) {
        this.listener = listener;
    }

    /**
     * Replaces the row list with the caller's list. When the thread id is above 1, notification
     * goes through runOnUiThread, which requires the context to be an Activity. The cache is then
     * rewritten from the whole list, outside the lock.
     */
    public void setItems(List<Map<String, String>> items) {
        synchronized (context) {
            this.items = items;

            if (Thread.currentThread().getId() > 1) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            } else {
                notifyDataSetChanged();
            }
        }

        this.dataStore.replaceGoodsList(items, String.valueOf(listener.getStockNum() - 1));
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    public void saveItem(Map<String, String> item, int stockId) {

        // Writes a single row to the store under the given key, as a string.
        dataStore.replaceGoodsRow(item, String.valueOf(stockId));
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setPriceVisibility(boolean showPrice, boolean showCost) {
        this.showPrice = showPrice;
        this.showCost = showCost;
    }

    public boolean isManualCost() {
        return manualCost;
    }

    /**
     * Swaps the two entries rather than shifting the ones between them. Adjacent drag steps make
     * that the same as a move. Returns false when the positions are equal.
     */
    public boolean moveItem(int fromPosition, int toPosition) {

        synchronized (context) {
            if (fromPosition != toPosition) {
                Collections.swap(items, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }

            return fromPosition != toPosition;
        }
    }

    /**
     * Looks up every row view once. It applies layout changes for the order type that is current
     * when the holder is created.
     */
    private final class DocItemHolder extends RecyclerView.ViewHolder
    {

        TextView nameView;
        TextView codeView;
        EditText numberEdit;
        TextView moneyView;
        TextView numberLabel;
        EditText priceEdit;
        TextView priceNameView;
        TextView unitView;
        ImageButton moreButton;
        LinearLayout mainLayout;
        LinearLayout numberLayout;
        TextView availableView;
        TextView costPriceView;
        TextView costMoneyView;
        View blankLine;

        public DocItemHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.pro_name);
            this.codeView = (TextView) itemView.findViewById(R.id.pro_code);
            this.numberEdit = (EditText) itemView.findViewById(R.id.number_value);
            this.moneyView = (TextView) itemView.findViewById(R.id.money_value);
            this.numberLabel = (TextView) itemView.findViewById(R.id.number);
            this.priceEdit = (EditText) itemView.findViewById(R.id.price);
            this.priceNameView = (TextView) itemView.findViewById(R.id.priceName);
            this.unitView = (TextView) itemView.findViewById(R.id.unit);
            this.moreButton = (ImageButton) itemView.findViewById(R.id.more);
            this.mainLayout = (LinearLayout) itemView.findViewById(R.id.mainlayout);
            this.numberLayout = (LinearLayout) itemView.findViewById(R.id.numberlayout);
            this.availableView = (TextView) itemView.findViewById(R.id.avaiablenum);
            this.costPriceView = (TextView) itemView.findViewById(R.id.cosprice);
            this.costMoneyView = (TextView) itemView.findViewById(R.id.cosmoney);
            this.blankLine = itemView.findViewById(R.id.blankLine);

            // Order type 7 shows the cost lines, which are hidden otherwise.
            if (orderType == 7) {
                this.costPriceView.setVisibility(View.VISIBLE);
                this.costMoneyView.setVisibility(View.VISIBLE);
            }

            // Order type 1002 has no price or amount, so those views are removed from the layout.
            if (orderType == 1002) {
                this.priceEdit.setVisibility(View.GONE);
                this.priceNameView.setVisibility(View.GONE);
                this.moneyView.setVisibility(View.GONE);
            }

            // In note mode the quantity field becomes multi-line text of up to 200 characters.
            // Removing and re-adding numberLayout moves it to the end of its parent, and the price
            // and note fields get equal weights.
            if (isNoteMode()) {
                this.numberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                ViewGroup moveNumberLayout = (ViewGroup) this.numberLayout.getParent();
                moveNumberLayout.removeView(this.numberLayout);
                moveNumberLayout.addView(this.numberLayout);
                this.unitView.setVisibility(View.GONE);
                this.numberLabel.setText("备注:");
                this.numberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                this.numberEdit.setSingleLine(false);
                this.codeView.setText("");
                this.priceNameView.setText("金额:");
                this.moreButton.setVisibility(View.GONE);
                this.availableView.setVisibility(View.GONE);

                ((LinearLayout.LayoutParams) this.priceEdit.getLayoutParams()).weight = 1;
                ((LinearLayout.LayoutParams) this.numberEdit.getLayoutParams()).weight = 1;
            }
        }
    }

}
