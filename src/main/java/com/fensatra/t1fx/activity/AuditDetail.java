/*
 * Shows one document awaiting approval as a set of tabs and lets the user approve or reject it.
 * onCreate reads the launching intent's extras and takes from them the tab titles, type code,
 * draft flag and draft ID. It then writes category, DraftID and orderTypeId back into the same
 * Bundle, which createFragment hands to every tab. The action button opens a pass/fail dialog, and
 * its submit builds a request in updateCursorWidth. onListLoaded passes the first returned row to
 * handleAuditResult, which either closes the screen with RESULT_OK or, for code -302, asks for a
 * cost price and submits again with the cost fields filled in.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;

import com.fensatra.t1fx.R;

import app.order2.AuditDetailFragment;
import app.order2.ProductListFragment;
import app.order2.VendorDetailFragment;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 审核详情。
 */
public class AuditDetail extends TabPagerActivity {
    /**
     * True when the intent's "iswaring" extra is set; it decides which keywords entries give the
     * title and draft ID, and which tab title array is used.
     */
    private boolean isWarning;
    /**
     * Keys into the intent extras, read from the "keyword" string array; entries 0, 2, 3 and 4 are
     * read, so the array needs at least five entries.
     */
    private String[] keywords; // 关键字。
    /**
     * approvalResult holds 0 for pass and -1 for fail, the dialog's choice index negated. isDraft
     * keeps its 2 only in warning mode, because the other branch of onCreate overwrites it.
     */
    private int category = 0, typeCode = 0, isDraft = 2, draftId = 0, approvalResult = 0;
    private String remark = "";
    /**
     * The cost fields stay at 0, -1 and 0 until a -302 result leads the user to enter a price;
     * then costInputState becomes 1 and the next submission carries all three.
     */
    private int costInputState = 0, costItemId = -1;
    private double costPrice = 0;
    /**
     * Kept from tab 0 so handleAuditResult can search its items for the line the server names.
     */
    private ProductListFragment detailFragment;
    private int[] allowedCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13,
            14, 19, 61, 91, 92, 93, 94, 95};
    /**
     * The intent's extras Bundle itself, changed in onCreate and passed to every tab fragment.
     */
    Bundle arguments;

    @Override
    public Fragment createFragment(int position) {
        // Any position other than 0, 1 or 2 returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                // isDraft is put in right before each tab is built because the fragments read it
                // from the shared Bundle.
                arguments.putInt("isDraft", isDraft);
                detailFragment = ProductListFragment.newInstance(arguments);
                fragment = detailFragment;
                break;
            case 1:
                arguments.putInt("isDraft", isDraft);

                // Warning mode takes the document name from keywords[4] and the other mode from
                // keywords[3], the same keys onCreate uses for the title.
                if (isWarning)
                    arguments.putString("Orderinfo", getIntent().getExtras()
                            .getString(keywords[4]));
                else
                    arguments.putString("Orderinfo", getIntent().getExtras()
                            .getString(keywords[3]));

                fragment = AuditDetailFragment.newInstance(arguments);
                break;
            case 2:
                fragment = VendorDetailFragment.newInstance(arguments);
                break;
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getIntent().getExtras();
        keywords = arguments.getStringArray("keyword");
        isWarning = arguments.getBoolean("iswaring", false);
        // The "type" extra gives the category in both modes and is copied under "category" for the
        // fragments.
        category = arguments.getInt("type", 0);
        arguments.putInt("category", category);

        if (isWarning) {
            // In warning mode the type code comes straight from the extra, with no name lookup.
            typeCode = arguments.getInt("type", 0);

            title = BillUtils.concatSerializables(new String[]{arguments.getString(keywords[4]), "详情"});
            draftId = CommonUtil.toIntOrZero(arguments.getString(keywords[2]));
            actionVisible2 = false;
        } else {
            title = BillUtils.concatSerializables(new String[]{arguments.getString(keywords[3]), "详情"});
            String orderName = arguments.getString(keywords[3]);
            // Every name containing 转款单 is looked up under 内部转款单, the key checked in the type code
            // map.
            if (String.valueOf(arguments.getString(keywords[3])).contains("转款单"))
                orderName = "内部转款单";

            // A name missing from the map leaves typeCode at 0.
            if (BillUtils.getOrderTypeCodes().containsKey(orderName))
                typeCode = BillUtils.getOrderTypeCodes().get(orderName);

            // In this mode isDraft and draftId come from keywords[0] and keywords[4].
            isDraft = CommonUtil.toIntOrZero(arguments.getString(keywords[0]));
            draftId = CommonUtil.toIntOrZero(arguments.getString(keywords[4]));
            actionVisible2 = true;
        }
        actionVisible = false;
        titleClickable = false;
        actionText = "审核";

        if (!isWarning) {
            // The category checks below may then replace the first title of the chosen array.
            tabTitles = getResources().getStringArray(R.array.purchase_tabs);
        } else {
            tabTitles = getResources().getStringArray(
                    R.array.purchasecs_tabs);
        }

        // 根据类型设置第一个标签的标题。
        if (category == 101)
            tabTitles[0] = "收款&核销明细";
        else if (category == 7 || category == 8)
            tabTitles[0] = "调拨明细";
        else if (category == 100)
            tabTitles[0] = "付款&核销明细";
        else if (category == 102 || category == 103)
            tabTitles[0] = "费用单明细";
        else if (category == 118 || category == 128)
            tabTitles[0] = "预收明细";
        else if (category == 119 || category == 129)
            tabTitles[0] = "预付明细";
        else if (category == 104)
            tabTitles[0] = "收入明细";
        else if (category == 105)
            tabTitles[0] = "转款明细";

        // Stored in the shared Bundle so the tab fragments can read the final draft ID and type
        // code.
        arguments.putInt("DraftID", draftId);
        arguments.putInt("orderTypeId", typeCode); // the audit history (88) asks by the document's type
    }

    /**
     * 审核。
     */
    @Override
    public void onActionClick() {
        super.onActionClick();

        // The choice index is negated into approvalResult: choosing 不通过 (index 1) stores -1, and
        // Math.abs(-1) = 1 preselects it when the dialog opens again. Nothing is sent until 提交; 取消
        // keeps the last choice.
        new AlertDialog.Builder(AuditDetail.this)
                .setTitle("选择操作")
                .setSingleChoiceItems(new String[]{"通过", "不通过"}, Math.abs(approvalResult),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approvalResult = -which;
                            }
                        })
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCursorWidth();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void updateCursorWidth() {
        // Entries are added in a fixed order: the constant 56, type code, draft flag, draft ID,
        // pass/fail value, remark, current time, user ID, then cost item ID, cost price and cost
        // input state.
        List<Object> params = new ArrayList<Object>();
        params.add(56);
        params.add(typeCode);
        params.add(isDraft);
        params.add(draftId);
        params.add(approvalResult);
        params.add(remark);
        params.add(new Date());
        params.add(BaseApplication.getEffectiveUserId());
        params.add(costItemId);
        params.add(costPrice);
        params.add(costInputState);
        httpTask.load(this, params);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> resultList,
                             String[] columns, boolean error) {
        super.onListLoaded(resultList, columns, error);
        // Only the first row of a successful reply is examined.
        if (!error)
            handleAuditResult(resultList.get(0));
    }

    private void handleAuditResult(final Map<String, String> result) {
        // A missing 审核结果 also counts as failure; for example "-302" fails and leads to the
        // cost-price branch below, while "0" succeeds.
        if (result.get("审核结果") == null || CommonUtil.toIntOrZero(result.get("审核结果")) < 0) {
            // 为 0 以及正值则视为成功。
            DialogUtil.showToast(
                    this,
                    BillUtils.concatSerializables(new String[]{"审核失败 ",
                            result.get("审核结果信息")}));

            // 特殊处理：需要录入成本价。
            if (CommonUtil.toIntOrZero(result.get("审核结果")) == -302) {
                // Cost entry is offered only when the "ordergoods" permission set grants 查看成本权限.
                new PermissionLoader(this, "ordergoods")
                        .setCallback(new PermissionLoader.PermissionCallback() {
                            @Override
                            public void onLoaded(Map<String, Boolean> permissions) {
                                if (permissions.get("查看成本权限")) {
                                    // 弹出输入窗口，请求录入成本后再次提交。
                                    List<Map<String, String>> items = detailFragment.getItems();
                                    // Finds the row whose ListID equals the reply's 商品明细ID to name
                                    // the product in the prompt; the loop stops at the first
                                    // match, so only one dialog opens.
                                    for (Map<String, String> map : items) {
                                        if (map.get("ListID").equals(result.get("商品明细ID"))) {
                                            DialogUtil.showInputDialog(AuditDetail.this, BillUtils.concatSerializables(new String[]{"请输入商品“",
                                                    map.get("商品名称"), "”（基本单位）成本价"}),
                                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, new DialogUtil.InputCallback() {
                                                        @Override
                                                        public void onInput(String text, boolean canceled) {
                                                            if (canceled)
                                                                return;

                                                            // 校验未通过时重新处理审核结果，再次请求输入。
                                                            if (CommonUtil.checkValueRange(text, AuditDetail.this, true))
                                                                handleAuditResult(result);
                                                            else {
                                                                // A valid price is stored with the reported line ID
                                                                // and state 1, and the same approval is resubmitted
                                                                // carrying these values.
                                                                costPrice = CommonUtil.toBigDecimal((Object) text).doubleValue();
                                                                costItemId = CommonUtil.toIntOrZero(result.get("商品明细ID"));
                                                                costInputState = 1;
                                                                updateCursorWidth();
                                                            }
                                                        }
                                                    });
                                            break;
                                        }
                                    }
                                } else
                                    DialogUtil.showToast(AuditDetail.this, "需要录入成本价，但您没有成本查看权限， 操作中止！");
                            }
                        });
            }
        } else {
            // An empty 审核结果信息 shows the default 审核成功 message instead.
            DialogUtil.showToast(this,
                    BillUtils.isEmptyValue((Object) result.get("审核结果信息")) ? "审核成功" : result
                            .get("审核结果信息"));

            // RESULT_OK tells the screen that started this one for a result that the approval went
            // through.
            setResult(RESULT_OK);
            finish();
        }
    }
}
