/*
 * Backs a goods-check list in which each row is a string map describing ordered goods, with keys
 * for ordered quantity, checked quantity and serial numbers. Scanned picks come in through
 * addPick, which looks for rows with the same product and unit IDs. pickSerial and
 * applyPickedQuantity then move serials or quantity from the pick onto those rows, and the last
 * matched row is swapped to the top. bindRow fills each row and colours it by checked versus
 * ordered quantity. It also wires the serial chooser and a focus listener that writes typed
 * quantities back into the row map and asks an Activity_Verification context to refresh totals.
 * setLayoutManager must be called before addPick, clearEditFocus or any focus change, because all
 * three use layoutManager.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.Activity_Verification;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.SerialNumChoose;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VerificationAdapter extends RecyclerView.Adapter<VerificationAdapter.VerificationHolder> {

    /**
     * Rows are edited in place, both by picks and by the focus listener, so the caller's list sees
     * every change.
     */
    private List<Map<String, String>> items;
    private Context context;
    private LinearLayoutManager layoutManager;

    public VerificationAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getItems() {
        return this.items;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Returns true if any row matched the pick's product and unit IDs. It returns false without
     * changing anything when a serial-managed match does not list the picked serial. Example with
     * no serial management: two matching rows each ordered 5 and checked 0, and a pick of 7. The
     * first row fills to 5 and leaves 2; the second takes those 2, the pick's quantity key is
     * removed, and the loop stops. The second row is then swapped to the top.
     */
    public boolean addPick(Map<String, String> pickItem) {
        boolean picked = false;
        int index = 0;
        Map<String, String> existItem = null;
        // A pick quantity of zero or below is treated as 1.
        if (CommonUtil.toBigDecimal(pickItem.get("数量")).doubleValue() <= 0) {
            pickItem.put("数量", "1");
        }
        for (int i = 0; i < getItemCount(); i++) {
            Map<String, String> item = getItem(i);
            if (item != null
                    && item.get("商品ID").equals(pickItem.get("商品ID"))
                    && item.get("单位ID").equals(pickItem.get("单位ID"))) {
                // The serial check is a substring test on the row's serial list, so a picked
                // serial that is part of a longer listed one still passes.
                if (BillUtils.hasSerialManage(item, 1) && !BillUtils.isEmptyValue(pickItem.get("序列号")) && !BillUtils.toStringOrEmpty(item.get("序列号")).contains(pickItem.get("序列号"))) {
                    return false;
                }
                picked = true;
                existItem = item;
                // pickSerial can replace the pick map and remove its quantity, so later matches
                // see only what is left.
                pickItem = pickSerial(pickItem, item);
                index = i;
                // Stops once the pick is used up; otherwise index ends at the last matched row.
                if (CommonUtil.toBigDecimal(pickItem.get("数量")).compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
            }
        }

        // Quantity still left after every match goes to the last matched row, even past its
        // ordered amount, unless that row is serial-only.
        if (CommonUtil.toBigDecimal(pickItem.get("数量")).doubleValue() > 0 && existItem != null && !BillUtils.hasSerialManageOnly(existItem, 1)) {
            existItem.put("验货数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(existItem.get("验货数量")).add(CommonUtil.toBigDecimal(pickItem.get("数量"))), BillUtils.quantityScale));
        }

        // Swaps the row rather than moving it, so the old first row takes the picked row's slot;
        // with no match, index 0 swaps with itself.
        Collections.swap(items, index, 0);
        notifyDataSetChanged();
        layoutManager.scrollToPosition(0);

        return picked;
    }

    /**
     * Clears focus from any EditText in the child views from layoutManager.getChildAt, moving it to the row
     * view itself. This commits pending quantity edits through the focus listener.
     */
    public void clearEditFocus() {
        // Loops over as many children as there are visible positions, last minus first plus one.
        for (int i = 0; i <= layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition(); i++) {
            View firstView = layoutManager.getChildAt(i);
            if (firstView != null) {
                View focusedView = firstView.findFocus();
                if (focusedView instanceof EditText) {
                    focusedView.clearFocus();
                    firstView.setFocusable(true);
                    firstView.setFocusableInTouchMode(true);
                    firstView.requestFocus();
                }
            }
        }
    }

    /**
     * Out-of-range positions, including RecyclerView.NO_POSITION (-1), give null instead of
     * throwing.
     */
    public Map<String, String> getItem(int position) {
        return position >= 0 && position < getItemCount() ? this.items.get(position) : null;
    }

    /**
     * The row position is the request code, so the result can be matched to its row. canAdd is
     * false for serial-only rows, and the stock and product extras are fixed at 0.
     */
    private void openSerialChoose(Map<String, String> item, int position) {
        if (item != null) {
            clearEditFocus();
            Intent intent = new Intent(context, SerialNumChoose.class);
            intent.putExtra("serialNum", item.get("序列号"));
            intent.putExtra("pickedSerial", BillUtils.toStringOrEmpty(item.get("已选序列号")));
            intent.putExtra("stockID", 0);
            intent.putExtra("canAdd", !BillUtils.hasSerialManageOnly(item, 1));
            intent.putExtra("isPick", false);
            intent.putExtra("prod_ID", 0);
            intent.putExtra("ss_ID", 0);
            intent.putExtra("Prod_Order", 0);
            ((Activity) context).startActivityForResult(intent, position);
        }
    }

    // Moves the picked serial number (or quantity) onto the matching row
    private Map<String, String> pickSerial(Map<String, String> temrPick, Map<String, String> stockItem) {
        // Serial-managed rows take serials; other rows, or serial rows when the pick has no
        // serial, take quantity through applyPickedQuantity.
        if (stockItem != null && BillUtils.hasSerialManage(stockItem, 1)) {
            String pSerialNum = temrPick.get("序列号");
            // The added amount is the count of serials in the pick, not its quantity value.
            BigDecimal pQuantity = CommonUtil.toBigDecimal(BillUtils.countItems(temrPick.get("序列号")));
            // A pick is rejected if any one of its serials is already among the row's picked
            // serials.
            if (!BillUtils.isEmptyValue(pSerialNum) && !containsAnySerial(BillUtils.toStringOrEmpty(stockItem.get("已选序列号")), pSerialNum)) {
                if (BillUtils.isEmptyValue(stockItem.get("已选序列号"))) {
                    stockItem.put("已选序列号", temrPick.get("序列号"));
                } else {
                    // Appends the new serials to the existing picked list with a comma between
                    // them.
                    stockItem.put("已选序列号", BillUtils.buildRequestUrl(stockItem.get("已选序列号"), ",", temrPick.get("序列号")));
                }
                stockItem.put("验货数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(stockItem.get("验货数量")).add(pQuantity), BillUtils.quantityScale));
                temrPick.put("数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(temrPick.get("数量")).subtract(pQuantity), BillUtils.quantityScale));
                temrPick.remove("序列号");
                // Removing both keys marks the pick as used up for addPick's later checks.
                temrPick.remove("数量");
            } else {
                // A duplicate serial is reported and dropped; a pick with no serial falls through
                // to a plain quantity fill, except on serial-only rows.
                if (!BillUtils.isEmptyValue(pSerialNum)) {
                    DialogUtil.showAlert(context, BillUtils.buildRequestUrl("商品\"", temrPick.get("名称"), "\"已包含序列号", pSerialNum), (DialogInterface.OnClickListener) null);
                    temrPick.remove("序列号");
                    temrPick.remove("数量");
                } else if (!BillUtils.hasSerialManageOnly(temrPick, 1)) {
                    temrPick = applyPickedQuantity(temrPick, stockItem);
                }
            }
        } else if (CommonUtil.toBigDecimal(temrPick.get("数量")).doubleValue() > 0 && stockItem != null) {
            temrPick = applyPickedQuantity(temrPick, stockItem);
        }

        return temrPick;
    }

    // Whether any comma-separated serial in picked is already one of the comma-separated serials
    private static boolean containsAnySerial(String serials, String picked) {
        // Matches whole comma-separated tokens, so "A,B" against a pick of "B,C" is true, while
        // "AB" against "B" is false.
        List<String> existing = Arrays.asList(serials.split(","));
        for (String s : picked.split(",")) {
            if (existing.contains(s)) {
                return true;
            }
        }
        return false;
    }

    // Fills the row's checked quantity up to its ordered quantity from the picked quantity
    private Map<String, String> applyPickedQuantity(Map<String, String> temrPick, Map<String, String> stockItem) {
        // Remaining room on the row is ordered minus checked: ordered 10 and checked 7 leaves 3. A
        // pick of 5 then sets checked to 10 and leaves 2 on the pick, while a pick of 2 sets
        // checked to 9 and empties the pick.
        BigDecimal pQuantity = CommonUtil.toBigDecimal(stockItem.get("数量"))
                .subtract(CommonUtil.toBigDecimal(stockItem.get("验货数量")));
        // A row that is already full or over-checked takes nothing, and the pick is returned
        // unchanged for the next row.
        if (pQuantity.doubleValue() > 0) {
            if (CommonUtil.toBigDecimal(temrPick.get("数量")).compareTo(pQuantity) > 0) {
                stockItem.put("验货数量", stockItem.get("数量"));
                temrPick.put("数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(temrPick.get("数量")).subtract(pQuantity), BillUtils.quantityScale));
            } else {
                stockItem.put("验货数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(stockItem.get("验货数量")).add(CommonUtil.toBigDecimal(temrPick.get("数量"))), BillUtils.quantityScale));
                temrPick.remove("序列号");
                temrPick.remove("数量");
            }
        }

        return temrPick;
    }

    /**
     * Applies one colour to every text view in the row, including the quantity input.
     */
    private void setRowColor(VerificationHolder holder, int color) {
        holder.nameView.setTextColor(color);
        holder.specView.setTextColor(color);
        holder.stockNumView.setTextColor(color);
        holder.numberView.setTextColor(color);
        holder.unitView.setTextColor(color);
        holder.quantityInput.setTextColor(color);
        holder.numberText.setTextColor(color);
        holder.qrCodeView.setTextColor(color);
        holder.codeView.setTextColor(color);
        holder.stockNameView.setTextColor(color);
        holder.serialView.setTextColor(color);
        holder.trayNameView.setTextColor(color);
        holder.pickedView.setTextColor(color);
    }

    @Override
    public VerificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VerificationAdapter.VerificationHolder holder, int position) {
        bindRow(holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public VerificationHolder createHolder(ViewGroup parent, int viewType) {
        return new VerificationHolder(LayoutInflater.from(context).inflate(R.layout.adapter_verification_item, parent, false));
    }

    public void bindRow(final VerificationHolder holder, final int position) {
        Map<String, String> item = getItem(position);
        if (item != null) {
            holder.nameView.setText(item.get("名称"));
            holder.specView.setText(BillUtils.buildRequestUrl("规格:", item.get("规格"), " \t型号:", item.get("型号")));
            // The stock quantity text is set even though the holder hides this view.
            holder.stockNumView.setText(BillUtils.buildRequestUrl("库存数量:", CommonUtil.formatDecimal(item.get("库存数量"), BillUtils.quantityScale)));
            holder.numberView.setText(BillUtils.buildRequestUrl("数量:", CommonUtil.formatDecimal(item.get("数量"), BillUtils.quantityScale), item.get("单位")));
            holder.unitView.setText(item.get("单位"));
            holder.qrCodeView.setText(String.format("条码:%s", item.get("条码")));
            holder.codeView.setText(String.format("商品编码:%s", item.get("商品编码")));
            BigDecimal records = CommonUtil.toBigDecimal(item.get("验货数量"));
            // A checked quantity of zero shows as an empty field rather than "0".
            holder.quantityInput.setText(records.compareTo(BigDecimal.ZERO) == 0 ? "" : CommonUtil.formatDecimal(records, BillUtils.quantityScale));
            holder.stockNameView.setText(BillUtils.buildRequestUrl("仓库名称:", item.get("仓库名称")));
            holder.trayNameView.setText(BillUtils.buildRequestUrl("货位名称:", item.get("货位名称")));
            holder.pickedView.setText(BillUtils.buildRequestUrl("验货序列号:", item.get("已选序列号")));
            String pSerialNum = BillUtils.buildRequestUrl("序列号:", item.get("序列号"));
            SpannableString sSerialNum = new SpannableString(pSerialNum);
            // Offset 4 equals the length of the "序列号:" label passed first, so only the serial text
            // after it is underlined.
            sSerialNum.setSpan(new UnderlineSpan(), 4, sSerialNum.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.serialView.setText(sSerialNum);

            // Red marks rows whose ListID is 0 or below, which are labelled as not on this order.
            // Otherwise magenta means under-checked, blue over-checked and black exact or
            // unchecked.
            if (CommonUtil.toIntOrZero(item.get("ListID")) <= 0) {
                setRowColor(holder, Color.RED);
                holder.nameView.setText(String.format("%s:(非本单商品)", item.get("名称")));
            } else if (!BillUtils.isEmptyValue(item.get("验货数量"))) {
                if (CommonUtil.toBigDecimal(item.get("验货数量")).compareTo(CommonUtil
                        .toBigDecimal(item.get("数量"))) < 0) {
                    setRowColor(holder, Color.MAGENTA);
                } else if (CommonUtil.toBigDecimal(item.get("验货数量")).compareTo(CommonUtil
                        .toBigDecimal(item.get("数量"))) > 0) {
                    setRowColor(holder, Color.BLUE);
                } else {
                    setRowColor(holder, Color.BLACK);
                }
            } else {
                setRowColor(holder, Color.BLACK);
            }

            // readOnly is true for rows that are not serial-only, and those rows get a focusable
            // input for typing. Serial-only rows get a non-focusable, clickable input that opens
            // the serial chooser.
            boolean readOnly = !BillUtils.hasSerialManageOnly(item, 1);
            holder.quantityInput.setFocusable(readOnly);
            holder.quantityInput.setFocusableInTouchMode(readOnly);
            holder.quantityInput.setClickable(!readOnly);

            if (BillUtils.hasSerialManage(item, 1)) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is read at click time through holder.getAdapterPosition(), not from the position
                        // captured at bind.
                        openSerialChoose(getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                };
                holder.serialView.setOnClickListener(listener);
                holder.pickedView.setOnClickListener(listener);
            } else {
                holder.serialView.setOnClickListener(null);
                holder.pickedView.setOnClickListener(null);
            }

            if (!readOnly) {
                holder.quantityInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearEditFocus();
                        openSerialChoose(getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
                    }
                });
            } else {
                holder.quantityInput.setOnClickListener(null);
            }

            // Tapping the quantity area selects the input's text and restarts the input method on
            // it without moving focus.
            holder.numberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.quantityInput.selectAll();
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.restartInput(holder.quantityInput);
                }
            });

            holder.quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The position is read when focus changes, because the bound position can go
                    // stale after swaps; -1 means the holder is detached.
                    int pos = holder.getAdapterPosition();
                    if (!hasFocus && pos < getItemCount() && pos >= 0) {
                        // The typed value is stored only when CommonUtil.checkValueRange returns
                        // false for it.
                        if (!CommonUtil.checkValueRange(((EditText) v).getText().toString(), context, true)) {
                            Map<String, String> tmItem = getItem(pos);
                            if (tmItem == null)
                                return;
                            // Writing into the shared row map lets the next bind and addPick see
                            // the typed amount. An empty field is still stored, but the row is not
                            // recoloured.
                            tmItem.put("验货数量", CommonUtil.formatDecimal(CommonUtil.toBigDecimal(((EditText) v).getText().toString()), BillUtils.quantityScale));
                            if (!BillUtils.isEmptyValue(((EditText) v).getText().toString())) {
                                if (CommonUtil.toIntOrZero(tmItem.get("ListID")) <= 0) {
                                    setRowColor(holder, Color.RED);
                                } else if (CommonUtil.toBigDecimal(tmItem.get("验货数量")).compareTo(CommonUtil
                                        .toBigDecimal(tmItem.get("数量"))) < 0) {
                                    setRowColor(holder, Color.MAGENTA);
                                } else if (CommonUtil.toBigDecimal(tmItem.get("验货数量")).compareTo(CommonUtil
                                        .toBigDecimal(tmItem.get("数量"))) > 0) {
                                    setRowColor(holder, Color.BLUE);
                                } else {
                                    setRowColor(holder, Color.BLACK);
                                }
                            }
                        }

                        // Totals are refreshed after every focus loss at a valid position, whether
                        // or not the value was stored.
                        if (context instanceof Activity_Verification) {
                            ((Activity_Verification) context).refreshTotals();
                        }

                    } else if (hasFocus) {
                        // When the focused row is at or below the last visible one, the list
                        // scrolls one row further, or to the last row, so the next row stays
                        // reachable.
                        if (pos < items.size() && pos >= layoutManager.findLastVisibleItemPosition()) {
                            if (pos + 1 < layoutManager.getItemCount()) {
                                layoutManager.scrollToPosition(pos + 1);
                            } else {
                                layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                            }
                        }

                        // Posting runs the selection on a later pass of the UI thread, after focus
                        // handling has finished.
                        holder.quantityInput.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.quantityInput.selectAll();
                                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.restartInput(holder.quantityInput);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Caches the row's views once per inflated layout; bindRow refills them for each position.
     */
    final class VerificationHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        TextView nameView;
        TextView specView;
        EditText quantityInput;
        TextView stockNumView;
        TextView numberView;
        TextView unitView;
        TextView qrCodeView;
        TextView codeView;
        LinearLayout numberLayout;
        TextView numberText;
        TextView stockNameView;
        TextView serialView;
        TextView trayNameView;
        TextView pickedView;

        VerificationHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.pro_name);
            this.quantityInput = (EditText) itemView.findViewById(R.id.number_value);
            this.stockNumView = (TextView) itemView.findViewById(R.id.stocknum);
            this.stockNumView.setVisibility(View.GONE);
            this.numberView = (TextView) itemView.findViewById(R.id.number);
            this.codeView = (TextView) itemView.findViewById(R.id.code);
            this.qrCodeView = (TextView) itemView.findViewById(R.id.qrcode);
            this.specView = (TextView) itemView.findViewById(R.id.spec);
            this.stockNameView = (TextView) itemView.findViewById(R.id.stockName);
            this.serialView = (TextView) itemView.findViewById(R.id.serialNum);
            this.unitView = (TextView) itemView.findViewById(R.id.unit);
            this.mainLayout = (LinearLayout) itemView.findViewById(R.id.mainlayout);
            this.numberLayout = (LinearLayout) itemView.findViewById(R.id.numberlayout);
            this.numberText = (TextView) itemView.findViewById(R.id.numbertext);
            this.trayNameView = (TextView) itemView.findViewById(R.id.tray_name);
            this.pickedView = (TextView) itemView.findViewById(R.id.picked);
            // In production the picked-serial, serial and location views are hidden, but bindRow
            // still sets their text and listeners.
            if (BaseApplication.isProduction()) {
                this.pickedView.setVisibility(View.GONE);
                this.serialView.setVisibility(View.GONE);
                this.trayNameView.setVisibility(View.GONE);
            }
        }
    }
}
