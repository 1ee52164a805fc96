/*
 * Shows the details of one business unit (customer, supplier or both), which arrives as intent
 * extras, and acts on them. onCreate keeps the extras as customerData and starts three permission
 * loads. The ordergoods result sets canViewAmount and calls fillViews, which writes the labelled
 * fields and masks amounts when they may not be seen. onClick handles taps on the cards and inside
 * popups shown by popupHelper, and opens dial, SMS, share, order, related-order and editor
 * screens. useDeliveryAddress, set by the card tapped last, picks the basic or the delivery
 * contact fields. After an editor returns RESULT_OK, the unit is reloaded with query 87, and the
 * caller gets RESULT_OK when the user presses back.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.CommonUtil;
import app.util.PermissionLoader;
import app.data.DataCallback;
import app.data.DataLoader;

public class CustomerDetail extends BaseScanActivity implements View.OnClickListener {
    private TextView custNoView;
    private TextView custNameView;
    private TextView contactView;
    private TextView telView;
    private TextView phoneView;
    private TextView basicAddressView;
    private TextView creditView;
    private TextView payBalanceView;
    private TextView gainBalanceView;
    private CardView basicLayout;
    private DateFilterPopup popupHelper;
    private TextView contactNameView;
    private TextView addressView;
    private TextView deliveryTelView;
    private TextView deliveryMobileView;
    private DataLoader loader;
    private TextView salesReceivablesView;
    private TextView postcodeView;
    /**
     * Permission flags by name, filled by the two model loads and extended by openEditor with its
     * 往来单位编辑 answer; onClick reads the keys 往来单位编辑, dd, ddxs and ddjh from it.
     */
    private Map<String, Boolean> permissions = new HashMap<>();
    /**
     * Selects which contact set the dial, SMS and phone popup actions use: false after tapping
     * basic_layout, true after tapping address_layout.
     */
    private boolean useDeliveryAddress = false;
    /**
     * The unit's fields, keyed by column names such as 名称, 类型 and s_ID; this is the intent's
     * extras bundle, updated in place by a reload and passed on to the editor and order screens.
     */
    private Bundle customerData;
    /**
     * Taken from the ordergoods permission 查看金额权限; fillViews shows real amounts only while it is
     * true.
     */
    private boolean canViewAmount;
    /**
     * Set when an editor result triggers a reload, so onBackPressed reports RESULT_OK to the
     * screen that opened this one.
     */
    private boolean dataChanged = false;
    /**
     * Forwarded unchanged as isAidit to the related order list.
     */
    private int auditType = 2;
    private boolean isAudit, payBalanceLoaded;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        actionVisible = true;
        isAudit = false;
        payBalanceLoaded = false;
        // Views must be resolved before any permission callback runs fillViews, because fillViews
        // writes into them.
        findViews();
        customerData = getIntent().getExtras();

        title = customerData.getString("名称");

        new PermissionLoader(this, "model")
                .setCallback(new PermissionLoader.PermissionCallback() {

                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        // The first model load replaces the whole map with its own result.
                        CustomerDetail.this.permissions = permissions;
                    }
                });
        new PermissionLoader(this, "model")
                .setCallback(new PermissionLoader.PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        // The second model load merges into whichever map is current when it
                        // arrives.
                        CustomerDetail.this.permissions.putAll(permissions);
                    }
                });
        new PermissionLoader(this, "ordergoods")
                .setCallback(new PermissionLoader.PermissionCallback() {

                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        // Only this load fills the views, so the fields stay blank until the
                        // ordergoods permissions arrive.
                        canViewAmount = permissions.get("查看金额权限");
                        fillViews();
                    }
                });
        // Shared loader, used by the reload after editing (query 87) and by openEditor's
        // permission query (83).
        loader = ApiFactory.getStrategy(this, 1);
        popupHelper = DateFilterPopup.newInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the listener for views in the popup's layouts, which is how onClick
        // receives ids that findViews never wires up.
        popupHelper.setClickListener(this);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.customerdetail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Shows the customeractionview layout as a dropdown under the toolbar's action button.
        popupHelper.inflateLayout(this, R.layout.customeractionview);
        popupHelper.showAsDropdown(actionButton);
    }

    /**
     * Writes every field from customerData, each text built by BillUtils.buildRequestUrl from a
     * label and the bundle value. It runs after the ordergoods permissions load and again after
     * each reload.
     */
    private void fillViews() {
        // Underline and blue text make the receivables entry look like a link; tapping it opens
        // Salesreceive.
        salesReceivablesView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        salesReceivablesView.setTextColor(Color.BLUE);
        title = customerData.getString("名称");

        custNoView.setText(BillUtils.buildRequestUrl("编码:",
                customerData.getString("编码")));
        custNameView.setText(BillUtils.buildRequestUrl("名称:",
                customerData.getString("名称")));
        contactView.setText(BillUtils.buildRequestUrl("联系人:",
                customerData.getString("联系人")));
        telView.setText(BillUtils.buildRequestUrl("手机:",
                customerData.getString("手机")));
        phoneView.setText(BillUtils.buildRequestUrl("电话:",
                customerData.getString("电话")));
        basicAddressView.setText(BillUtils.buildRequestUrl("地址:",
                customerData.getString("地址")));
        // The unformatted pay balance is written first, but the branch below always overwrites it:
        // formatted when amounts may be seen, *** otherwise.
        payBalanceView.setText(BillUtils.buildRequestUrl("应付余额:",
                customerData.getString("应付余额")));
        if (canViewAmount) {
            creditView.setText(BillUtils.buildRequestUrl("信用额度:",
                    customerData.getString("信用额度")));
            payBalanceView.setText(BillUtils.buildRequestUrl("应付余额:",
                    CommonUtil.formatDecimal(
                            customerData.getString("应付余额"))));
            gainBalanceView.setText(BillUtils.buildRequestUrl("应收余额:",
                    CommonUtil.formatDecimal(
                            customerData.getString("应收余额"))));
        } else {
            creditView.setText("信用额度:***");
            payBalanceView.setText("应付余额:***");
            gainBalanceView.setText("应收余额:***");
        }
        // The delivery fields use keys prefixed with 送货地址|, kept apart from the basic contact
        // fields above.
        contactNameView.setText(BillUtils.buildRequestUrl("联系人:",
                customerData.getString("送货地址|联系人")));
        addressView.setText(BillUtils.buildRequestUrl("地址:",
                customerData.getString("送货地址|地址")));
        deliveryTelView.setText(BillUtils.buildRequestUrl("电话:",
                customerData.getString("送货地址|电话")));
        deliveryMobileView.setText(BillUtils.buildRequestUrl("手机:",
                customerData.getString("送货地址|手机")));
        postcodeView.setText(BillUtils.buildRequestUrl("邮编:",
                customerData.getString("送货地址|邮编")));
        // For a unit of type 供应商 the delivery card is hidden, so useDeliveryAddress cannot be
        // switched to true by tapping it.
        if ("供应商".equals(customerData.getString("类型"))) {
            findView(R.id.address_layout).setVisibility(View.GONE);
        }
    }

    private void findViews() {
        custNoView = (TextView) findView(R.id.custno);
        custNameView = (TextView) findView(R.id.custname);
        contactView = (TextView) findView(R.id.contact);
        telView = (TextView) findView(R.id.tel);
        phoneView = (TextView) findView(R.id.phone);
        creditView = (TextView) findView(R.id.credit);
        payBalanceView = (TextView) findView(R.id.paybalance);
        gainBalanceView = (TextView) findView(R.id.gainbalance);
        basicAddressView = (TextView) findView(R.id.adderss_basic);
        salesReceivablesView = (TextView) findView(R.id.sales_receivables);
        contactNameView = (TextView) findView(R.id.contact_name);
        addressView = (TextView) findView(R.id.address);
        deliveryTelView = (TextView) findView(R.id.textView3);
        deliveryMobileView = (TextView) findView(R.id.textView4);
        basicLayout = (CardView) findView(R.id.basic_layout);
        postcodeView = (TextView) findView(R.id.postcode);

        // Only these three views get the listener here; the other ids in onClick come from popup
        // layouts.
        basicLayout.setOnClickListener(this);
        salesReceivablesView.setOnClickListener(this);
        findView(R.id.address_layout).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any OK result reloads the unit. The editor is the screen
        // started for a result (request code 0, from edit and openEditor).
        if (resultCode == RESULT_OK) {
            DataCallback callback = new DataCallback() {
                @Override
                public void handleError(String errMsg, Exception ex) {
                    if (ex != null)
                        ex.printStackTrace();
                    DialogUtil.showToast(CustomerDetail.this, errMsg);
                }

                @Override
                public void onListLoaded(List<Map<String, String>> values,
                                         String[] keywords, boolean hasNext) {
                    // Copies each returned column of the first row into customerData. For example,
                    // keywords {名称, 手机} overwrite just those two keys and leave the rest as they
                    // were.
                    for (String key : keywords) {
                        customerData.putString(key, values.get(0).get(key));
                    }
                    customerData.putStringArray("keyword", keywords);
                    fillViews();
                }
            };
            // Set before the load finishes, so back still reports a change even if the reload
            // fails.
            dataChanged = true;
            List<Object> params = new ArrayList<>();
            // Query 87 takes the unit's s_ID as its only parameter.
            params.add(87);
            params.add(customerData.get("s_ID"));
            loader.load(callback, params);
        }
    }

    @Override
    public void onBackPressed() {
        if (dataChanged) setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Closes any open popup first, so a tap that opens another popup replaces the current one
        // rather than stacking on it.
        popupHelper.dismiss();

        switch (v.getId()) {
            case R.id.basic_layout:
                useDeliveryAddress = false;
                popupHelper.inflateLayout(this, R.layout.popcustomer);
                popupHelper.showAsDropdown(basicLayout);
                break;

            case R.id.share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The share text is taken from the displayed name, contact, landline and mobile
                // texts, labels included, one per line; amounts are not part of it.
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        BillUtils.buildRequestUrl(custNameView.getText().toString(), "\n",
                                contactView.getText().toString(), "\n",
                                phoneView.getText().toString(), "\n",
                                telView.getText().toString()));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;

            case R.id.add_new:
                // Once the edit permission is known, the new-unit screen opens directly. Otherwise
                // openEditor asks the server first and caches the answer.
                if (permissions.containsKey("往来单位编辑")) {
                    if (permissions.get("往来单位编辑")) {
                        Intent intent = new Intent(CustomerDetail.this,
                                AddnewCustomer.class);
                        intent.putExtras(customerData);
                        intent.putExtra("title", "往来单位新增");
                        intent.putExtra("isaddnew", true);
                        // Started without a request code, so closing this screen does not trigger
                        // the reload in onActivityResult.
                        startActivity(intent);
                    } else {
                        DialogUtil.showToast(this, "未被授权执行该动作功能");
                    }
                } else {
                    openEditor(true);
                }
                break;

            case R.id.relete:
                Intent intents = new Intent(
                        CustomerDetail.this,
                        Business_Doc_Result.class);
                Bundle bundle = new Bundle();
                bundle.putString("startdate", "");
                bundle.putString("enddate", "");
                // The related-order filter depends on 类型: 客户 gives BillType 6 with 销售订单, 供应商 gives
                // 5 with 进货订单, and any other type gives 0 with 销售订单.
                if ("客户".equals(customerData.getString("类型"))) {
                    bundle.putInt("BillType", 6);
                    bundle.putString("ordertypename", "销售订单");
                } else if ("供应商".equals(customerData.getString("类型"))) {
                    bundle.putInt("BillType", 5);
                    bundle.putString("ordertypename", "进货订单");
                } else {
                    bundle.putInt("BillType", 0);
                    bundle.putString("ordertypename", "销售订单");
                }
                bundle.putString("BillSN", "");
                bundle.putInt("EmpID", 0);
                // UnitID carries this unit's s_ID, converted to an int by CommonUtil.toIntOrZero.
                bundle.putInt("UnitID",
                        CommonUtil.toIntOrZero(customerData.getString("s_ID")));
                bundle.putInt("StorID", 0);
                bundle.putBoolean("isDD", true);
                bundle.putInt("isAidit", auditType);
                bundle.putString("title", "订单管理");
                bundle.putBoolean("isdd", true);
                bundle.putString("remark", "");
                intents.putExtras(bundle);
                startActivity(intents);
                break;

            case R.id.neworder:
                // The general order permission dd is checked before any order type is chosen.
                if (!permissions.get("dd")) {
                    DialogUtil.showToast(this, "未被授权执行该动作功能");
                    break;
                }
                // Set on the shared customerData, so the flag also travels with later editor
                // launches.
                customerData.putBoolean("iscustomer", true);
                // Only the dialog branch below uses orderType. Its default of 6 matches the
                // preselected index 1, so confirming without a change opens a sales order.
                final Map<String, Object> orderType = new HashMap<>();
                orderType.put("ordertypeid", 6);
                orderType.put("ordertypename", "销售订单");
                if ("客户".equals(customerData.getString("类型"))) {
                    PermissionLoader.openOrderAdd(this, 6, "销售订单", customerData);
                } else if ("供应商".equals(customerData.getString("类型"))) {
                    PermissionLoader.openOrderAdd(this, 5, "进货订单", customerData);
                } else if ("两者都是".equals(customerData.getString("类型")) || "两者皆是".equals(customerData.getString("类型"))) {
                    // Units that are both customer and supplier choose the order type first
                    Builder dialog = new Builder(this);
                    // The index maps to the type id by adding 5: index 0 gives 5 (进货订单) and index
                    // 1 gives 6 (销售订单).
                    dialog.setSingleChoiceItems(new String[]{"进货订单", "销售订单"}, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            orderType.put("ordertypeid", which + 5);
                            orderType.put("ordertypename", which == 0 ? "进货订单" : "销售订单");
                        }
                    });
                    dialog.setTitle("选择新增单据类型");
                    dialog.setNegativeButton("取消", null);
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Type-specific rights are checked only here, when the user confirms:
                            // ddxs for type 6 and ddjh for type 5. The direct customer and
                            // supplier branches above check only dd.
                            if (!permissions.get("ddxs") && CommonUtil.toIntOrZero(orderType.get("ordertypeid")) == 6) {
                                DialogUtil.showToast(CustomerDetail.this, "未被授权执行该动作功能");
                            } else if (!permissions.get("ddjh") && CommonUtil.toIntOrZero(orderType.get("ordertypeid")) == 5) {
                                DialogUtil.showToast(CustomerDetail.this, "未被授权执行该动作功能");
                            } else {
                                PermissionLoader.openOrderAdd(CustomerDetail.this, CommonUtil.toIntOrZero(orderType.get("ordertypeid")),
                                        String.valueOf(orderType.get("ordertypename")),
                                        customerData);
                            }
                        }
                    });
                    dialog.show();
                }
                break;

            case R.id.sales_receivables:
                Intent receivablesIntent = new Intent(this, Salesreceive.class);
                receivablesIntent.putExtra("ID",
                        customerData.getString("s_ID"));
                startActivity(receivablesIntent);
                break;
            case R.id.address_layout:
                // Switches later contact actions to the delivery fields and anchors the popup near
                // the delivery card's textView2.
                useDeliveryAddress = true;
                popupHelper.inflateLayout(this, R.layout.popcustomer);
                popupHelper.showAsDropdown(findViewById(R.id.textView2));
                break;
            case R.id.edit:
                if (permissions.containsKey("往来单位编辑")) {
                    if (permissions.get("往来单位编辑")) {
                        Intent intent = new Intent(CustomerDetail.this,
                                AddnewCustomer.class);
                        intent.putExtras(customerData);
                        intent.putExtra("isaddnew", false);
                        intent.putExtra("title", "往来单位编辑");
                        startActivityForResult(intent, 0);
                    } else {
                        DialogUtil.showToast(this, "未被授权执行该动作功能");
                    }
                } else {
                    openEditor(false);
                }
                break;
            case R.id.tel_layout:

                // ACTION_DIAL opens a dialer with the number filled in and places no call. The
                // delivery mobile is used when the delivery card was tapped last, otherwise the
                // basic 手机.
                Intent tintent = Intent.createChooser(useDeliveryAddress ? new Intent(
                                Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl("tel:",
                        customerData.getString("送货地址|手机"))))
                                : new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl("tel:",
                                customerData.getString("手机")))),
                        "请选择");
                if (tintent != null)
                    startActivity(tintent);

                break;
            case R.id.phone_layout:

                // Same as the mobile case, but with the landline: 送货地址|电话 or 电话.
                Intent intent1 = Intent.createChooser(useDeliveryAddress ? new Intent(
                                Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl("tel:",
                        customerData.getString("送货地址|电话"))))
                                : new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl("tel:",
                                customerData.getString("电话")))),
                        "请选择");
                if (intent1 != null)
                    startActivity(intent1);
                break;
            case R.id.tellayout:
                // The phone popup is anchored to the card whose contact set is active, so it
                // appears next to the numbers it acts on.
                popupHelper.inflateLayout(this, R.layout.poptelphone);
                if (useDeliveryAddress) {
                    popupHelper.showAsDropdown(findViewById(R.id.textView2));
                } else {
                    popupHelper.showAsDropdown(basicLayout);
                }
                break;
            case R.id.mmslayout:

                // Text the landline only when it is valid and the mobile number is not
                if (useDeliveryAddress) {
                    final Intent msgIntent = new Intent(Intent.ACTION_VIEW);
                    if (!CommonUtil.isPhoneNumber(customerData
                            .getString("送货地址|手机"))
                            && CommonUtil.isPhoneNumber(customerData
                            .getString("送货地址|电话"))) {
                        msgIntent.setData(Uri.parse(BillUtils.buildRequestUrl("smsto:",
                                customerData.getString("送货地址|电话"))));
                    } else {
                        msgIntent
                                .setData(Uri.parse(BillUtils.buildRequestUrl("smsto:",
                                        customerData
                                                .getString("送货地址|手机"))));
                    }
                    final Intent chooser = Intent.createChooser(msgIntent, "请选择");
                    if (chooser != null)
                        startActivity(chooser);
                } else {
                    // Same rule as the delivery branch, applied to the basic 手机 and 电话 fields.
                    Intent msgIntent = new Intent(Intent.ACTION_VIEW);
                    if (!CommonUtil.isPhoneNumber(customerData
                            .getString("手机"))
                            && CommonUtil.isPhoneNumber(customerData
                            .getString("电话"))) {
                        msgIntent.setData(Uri.parse(BillUtils.buildRequestUrl("smsto:",
                                customerData.getString("电话"))));
                    } else {
                        msgIntent
                                .setData(Uri.parse(BillUtils.buildRequestUrl("smsto:",
                                        customerData
                                                .getString("手机"))));
                    }
                    Intent chooser = Intent.createChooser(msgIntent, "请选择");
                    if (chooser != null)
                        startActivity(chooser);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server with query 83 (effective user id, 往来单位, 2) whether the user may edit units,
     * and opens AddnewCustomer only when the answer is 1. The answer is cached in permissions, so
     * later add_new and edit taps skip this query.
     */
    private void openEditor(final boolean addnew) {
        DataCallback callback = new DataCallback() {
            @Override
            public void handleError(String error, Exception ex) {
                if (ex != null) ex.printStackTrace();
                DialogUtil.showToast(CustomerDetail.this, error);
            }

            @Override
            public void onListLoaded(List<Map<String, String>> data,
                                     String[] keywords, boolean hasNext) {
                // Acts only when no further page is reported; a reply with hasNext true is
                // ignored.
                if (!hasNext) {
                    // The first row's 权限 decides: -1 and -2 report bad parameters without caching
                    // anything, 1 grants, and 0 or any other value denies.
                    switch (CommonUtil.toIntOrZero(data.get(0).get("权限"))) {
                        case -1:
                            DialogUtil.showToast(CustomerDetail.this, "明细权限项参数不正确");
                            break;
                        case -2:
                            DialogUtil.showToast(CustomerDetail.this, "基本信息类型参数不正确");
                            break;
                        case 1:
                            permissions.put("往来单位编辑", true);
                            Intent intent = new Intent(CustomerDetail.this,
                                    AddnewCustomer.class);
                            // Adding a new unit passes no unit fields. Editing passes the current
                            // fields, and both paths start the editor for a result, so an OK
                            // return reloads this unit.
                            if (!addnew) {
                                intent.putExtras(customerData);
                                intent.putExtra("title", "往来单位编辑");
                            }else{
                                intent.putExtra("title", "往来单位新增");
                            }
                            intent.putExtra("isaddnew", addnew);
                            startActivityForResult(intent, 0);
                            break;
                        case 0:
                        default:
                            // Caching false means later taps show 未被授权执行该动作功能 at once, without
                            // asking the server again.
                            permissions.put("往来单位编辑", false);
                            Toast.makeText(CustomerDetail.this, "你没有权限执行该功能",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };
        loader.load(callback, 83,
                BaseApplication.getEffectiveUserId(), "往来单位", 2);
    }
}
