/*
 * Lists accounts, or fee items when the isFyBill extra is set, and returns the user's choice to
 * the caller through setResult with code 75. loadAccounts sends a request through httpTask; its
 * callback appends the rows to accounts, and setupListeners decides which of them the adapter
 * shows. In single mode, tapping a row returns that row at once. In multi mode, rows get a check
 * box and an amount field, and onRefresh gathers the ticked rows. Row maps carry the working keys
 * clk, which marks a tick, and 支付金额, which holds the entered amount.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.billing.DataResult;

import app.report.SortableListAdapter;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.PermissionLoader;

import kotlin.jvm.functions.Function1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountChoose extends SearchListActivity {

    /**
     * Read from the ordertypeid extra; type 14 allows negative and zero-free amounts to be entered
     * with a minus sign.
     */
    private int orderTypeId = 1;
    private int payOrIn = 0;
    private int departId = 0;
    /**
     * Set by the permission callback; while false, balances show as ***.
     */
    private boolean canViewAmount = false;
    private SortableListAdapter<Map<String, String>> adapter;
    /**
     * True while rows take ticks and amounts; tapping the 多账户模式 label toggles it.
     */
    private boolean multiMode;
    /**
     * Starts from the multiChoice extra, then follows multiMode whenever multiAccount is set.
     */
    private boolean showCheckBox = false;
    private boolean multiAccount = false;
    private boolean isFyBill = false;

    /**
     * The page number sent in the fee-item request. It is incremented in the load callback.
     */
    private int refreshCount = 1;
    /**
     * Accounts passed in by the caller; their amounts and ticks are copied onto the matching
     * loaded rows.
     */
    private List<Map<String, String>> selectedAccounts = new ArrayList<>();
    /**
     * Every loaded row across all pages; the adapter may show a filtered copy of it.
     */
    private List<Map<String, String>> accounts = new ArrayList<>();

    private void setupListeners() {
        if (multiMode) {
            // In multi mode, only rows flagged 允许多账户支付 or with account ID 56 or 57 are shown. A
            // new list is built so that accounts itself stays unfiltered.
            final List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> item : this.accounts) {
                final int accountId = CommonUtil.toIntOrZero(item.get("账户ID"));
                if (CommonUtil.isTrue(item.get("允许多账户支付"))) {
                    list.add(item);
                } else if (accountId == 56 || accountId == 57) {
                    list.add(item);
                }
            }
            adapter.setItems(list);
        } else {
            adapter.setItems(this.accounts);
        }
    }

    private void loadAccounts() {
        final List<Object> parameters = new ArrayList<>();

        // The fee-item request sends 126, 20, the page number, -1 and the user; the account
        // request sends 75, the order type, the pay-or-in flag, the department and the user.
        if (isFyBill) {
            parameters.add(126);
            parameters.add(20);
            parameters.add(refreshCount);
            parameters.add(-1);
            parameters.add(BaseApplication.getEffectiveUserId());
        } else {
            parameters.add(75);
            parameters.add(orderTypeId);
            parameters.add(payOrIn);
            parameters.add(departId);
            parameters.add(BaseApplication.getEffectiveUserId());
        }
        httpTask.load(this, new Function1<DataResult, DataResult>() {
            @Override
            public DataResult invoke(DataResult data) {
                // Every page is appended before preselection is applied.
                accounts.addAll(data);
                List<Map<String, String>> items = selectedAccounts;
                if (!BillUtils.isEmptyValue(items)) {
                    // For each caller-selected account, the first loaded row with the same 账户ID,
                    // compared after toIntOrZero, takes its amount and is ticked.
                    for (Map<String, String> item : items) {
                        for (Map<String, String> src : data) {
                            if (CommonUtil.toIntOrZero(item.get("账户ID")) == CommonUtil.toIntOrZero(src.get("账户ID"))) {
                                src.put("支付金额", item.get("支付金额"));
                                src.put("clk", "1");
                                break;
                            }
                        }
                    }
                }

                // Increments after every response, including account requests, which never send
                // the value.
                refreshCount++;
                return data;
            }
        }, parameters);
    }

    @Override
    protected void onRefresh2() {
        loadAccounts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchEnabled = false;
        titleClickable = false;
        pullRefreshEnabled = false;
        orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        departId = getIntent().getIntExtra("departid", 0);
        payOrIn = getIntent().getIntExtra("payorin", 0);
        multiAccount = getIntent().getBooleanExtra("multiAccount", false);
        showCheckBox = getIntent().getBooleanExtra("multiChoice", false);
        isFyBill = getIntent().getBooleanExtra("isFyBill", false);

        actionIcon = R.drawable.editok;

        new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                canViewAmount = permissions.get("查看金额权限");
            }
        });

        // Only the fee-item list loads further pages, each one using refreshCount.
        loadMoreEnabled = isFyBill;
        this.title = isFyBill ? "费用科目选择" : "账户选择" ;
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.accountitem;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                final Map<String, String> item = getItem(position);
                if (item != null) {
                    final CheckBox checkBox = (CheckBox) holder.findView(R.id.checked);
                    final EditText inputMoney = (EditText) holder.findView(R.id.inputMoney);
                    final TextView accountNo = (TextView) holder.findView(R.id.accountno);
                    final TextView accountName = (TextView) holder.findView(R.id.accountname);
                    final TextView accountMoney = (TextView) holder.findView(R.id.accountmoney);
                    final TextView moneyLabel = (TextView) holder.findView(R.id.textView77);
                    checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
                    // clk may hold "1" or "0" from the amount field and preselection, or "true" or
                    // "false" from the click handler; all of these are read through
                    // CommonUtil.isTrue.
                    checkBox.setChecked(CommonUtil.isTrue(item.get("clk")));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Boolean isChecked = CommonUtil.isTrue(item.get("clk"));
                            item.put("clk", String.valueOf(!isChecked));
                        }
                    });

                    // Fee items show fixed labels and hide the balance and amount views. Accounts
                    // label each value with its column name, for example column 1's name, then
                    // ":", then the row's value.
                    if(isFyBill) {
                        accountNo.setText(BillUtils.buildRequestUrl(new String[]{"费用编码:", item.get(getColumns()[1])}));
                        accountName.setText(BillUtils.buildRequestUrl(new String[]{"费用名称:", item.get(getColumns()[2])}));
                        accountMoney.setVisibility(View.GONE);
                        inputMoney.setVisibility(View.GONE);
                        moneyLabel.setVisibility(View.GONE);
                    } else {
                        accountNo.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[1], ":", item.get(getColumns()[1])}));
                        accountName.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[2], ":", item.get(getColumns()[2])}));
                        accountMoney.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[3], ":", canViewAmount ? item.get(getColumns()[3]) : "***"}));
                    }

                    // This runs after the branch above, so in multi mode the amount field and
                    // label reappear even for fee items.
                    if (multiMode) {
                        inputMoney.setVisibility(View.VISIBLE);
                        moneyLabel.setVisibility(View.VISIBLE);
                        inputMoney.setText(item.get("支付金额"));
                        // Order type 14 lets the field also accept a minus sign.
                        if (orderTypeId == 14) {
                            inputMoney.setKeyListener(DigitsKeyListener.getInstance("0123456789.-"));
                        }

                        inputMoney.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // On losing focus, the text is parsed, range-checked, formatted
                                // and stored in the row. A non-zero amount ticks the row and
                                // rewrites the field with the formatted value; zero unticks the
                                // row.
                                if (!hasFocus) {
                                    BigDecimal price = CommonUtil.toBigDecimal(((TextView) v).getText().toString());
                                    CommonUtil.checkValueRange(price, v.getContext(), true);
                                    String value = CommonUtil.formatDecimal(price);
                                    item.put("支付金额", value);
                                    if (price.doubleValue() != 0) {
                                        item.put("clk", "1");
                                        checkBox.setChecked(true);
                                        ((EditText) v).setText(value);
                                    } else {
                                        item.put("clk", "0");
                                        checkBox.setChecked(false);
                                    }
                                    checkBox.setFocusable(true);

                                } else {
                                    // On gaining focus, the field keeps focus and the check box
                                    // stops taking it.
                                    v.setFocusable(true);
                                    v.setFocusableInTouchMode(true);
                                    v.requestFocus();
                                    checkBox.setFocusable(false);
                                }
                            }
                        });
                    } else {
                        inputMoney.setVisibility(View.GONE);
                        moneyLabel.setVisibility(View.GONE);
                    }
                }
            }
        };

        if (multiAccount) {

            final TextView totalCount = (TextView) findView(R.id.totalcount);
            ViewGroup.LayoutParams layoutParams = totalCount.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            final ParcelableList<Map<String, String>> parcelableList = getIntent().getParcelableExtra("accounts");
            if (!BillUtils.isEmptyValue(parcelableList)) {
                selectedAccounts = parcelableList.getItems();
            }
            // Multi mode starts on only when the caller passed more than one account.
            multiMode = selectedAccounts.size() > 1;
            showCheckBox = multiMode;
            if (multiMode) {
                totalCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_box_black_24dp, 0);
            } else {
                totalCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_box_outline_blank_black_24dp, 0);
            }
            totalCount.setLayoutParams(layoutParams);
            totalCount.setText("多账户模式");
            totalCount.setVisibility(View.VISIBLE);
            totalCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling re-filters the rows, shows the action button only in multi mode,
                    // and rebinds the rows so that check boxes and amount fields appear or vanish.
                    multiMode = !multiMode;
                    showCheckBox = multiMode;
                    actionVisible = multiMode;
                    setupListeners();
                    updateActionButton();
                    if (multiMode) {
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_box_black_24dp, 0);
                    } else {
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_box_outline_blank_black_24dp, 0);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Set after the multi-account block because that block may have changed showCheckBox.
        actionVisible = showCheckBox;

        loadAccounts();
    }

    private void finishWithResult(List<Map<String, String>> selectedItems) {
        // With nothing selected, a toast is shown and the screen stays open.
        if (selectedItems.isEmpty()) {
            DialogUtil.showToast(this, "请先选择账户");
        } else {
            // 构建返回的Intent
            Intent intent = new Intent();
            // 构建支持Parcelable传递的数据
            Bundle bundle = new Bundle();

            // The rows go back as a ParcelableList under "accounts", and "multi" tells the caller
            // which mode produced them.
            bundle.putParcelable("accounts", new ParcelableList<>(selectedItems));
            intent.putExtras(bundle);
            intent.putExtra("multi", this.multiMode);
            setResult(75, intent);
            finish();
        }
    }


    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);

        Map<String, String> item = adapter.getItem(position);
        if (item != null && !multiMode) {
            // A single pick always returns with an empty amount.
            item.put("支付金额", "");
            List<Map<String, String>> list = new ArrayList<>();
            list.add(item);
            finishWithResult(list);
        }
    }

    @Override
    public void loadData() {
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        clearInputFocus();
        List<Map<String, String>> selectedItems = new ArrayList<>();
        List<Map<String, String>> allItems = adapter.getItems();

        // Iterates the adapter's items, so rows hidden by the multi-mode filter are never
        // returned.
        for (final Map<String, String> item : allItems) {
            if (!CommonUtil.isTrue(CommonUtil.isTrue(item.get("clk")))) {
                continue;
            }

            // In single mode, every ticked row is returned without an amount check.
            if (!multiMode) {
                selectedItems.add(item);
                continue;
            }

            final BigDecimal price = CommonUtil.toBigDecimal(item.get("支付金额"));
            // In multi mode, every ticked row needs an amount above zero, or non-zero for order
            // type 14. The first row that fails aborts the whole selection with a toast naming that account.
            if (orderTypeId == 14 ? price.compareTo(BigDecimal.ZERO) != 0 : price.compareTo(BigDecimal.ZERO) > 0) {
                selectedItems.add(item);
            } else {
                DialogUtil.showToast(this, BillUtils.buildRequestUrl(new String[]{"请录入", item.get(adapter.getColumns()[2]), "的金额"}));
                return;
            }
        }
        finishWithResult(selectedItems);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean append) {
        super.onListLoaded(data, columns, append);

        // Appended pages keep the existing columns and filter.
        if (!append) {
            adapter.setColumns(columns);
            setupListeners();
        }
    }
}
