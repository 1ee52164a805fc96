/*
 * Shows the header of one bill. An arguments Bundle carries the bill's fields, a type code and an
 * offline flag. onCreateView picks a DataLoader and binds the views. bindViews then asks
 * PermissionLoader for the "ordergoods" rights. In that callback it either redraws from state
 * restored in onCreate or calls loadDetails, which fetches the detail row, merges it into the same
 * Bundle, hands it to the host Orders_Detail activity and calls fillDetails. fillDetails writes
 * the shared fields, then relabels, hides or masks views per type, while onClick drives the
 * customer popup and the dial and SMS choosers.
 */
package app.order2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.Orders_Detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is the click listener for both the customer card and popupHelper. The ids in
 * onClick other than custlayout are set on no view here, so they can only arrive through
 * popupHelper.
 */
public class OrderDetailFragment extends Fragment implements View.OnClickListener{
	private TextView orderTime;
	private TextView orderDate;
	private TextView deliveryDate;
	private TextView orderMoney;
	private TextView storeName;
	private TextView handinPerson;
	private TextView vendorName;
	private TextView vendorContact;
	private TextView vendorTel;
	private TextView vendorNote;
	private CardView customerCard;
	private TextView telephone;
	private TextView quantity;
	private TextView additions;
	private TextView docName;
	private TextView partyTitle;
	private TextView payMoney;
	private TextView docNo;
	private TextView payAccount;
	private TextView orderDiscount;
	private TextView alreadyPay;
	private TextView alreadyPrePay;
	private TextView priceTracked;
	private TextView outStore;
	private TextView outStoreNum;
	private TextView inStoreMoney;
	private TextView outStockMoney;
	private TextView deliveryAddress;
	private TextView cardPay;
	private TextView deliveryMen;
	/**
	 * Bill fields keyed by column name, plus "type" and "billState". Once the permission callback
	 * runs, it is the arguments Bundle itself, so fields merged by loadDetails end up in the
	 * arguments.
	 */
	private Bundle orderData;
	private DateFilterPopup popupHelper;
	/**
	 * Column keys from the last detail load. Non-null means details were already fetched, which
	 * lets a restored instance skip loadDetails. It is set even when the load returned no rows.
	 */
	private String[] keywords;
	private boolean offline;
	/**
	 * Chosen once in onCreateView; the null check there keeps it across view recreation.
	 */
	private DataLoader dataLoader;
	/**
	 * Comes from the permission map; when false, every money figure is shown as ***.
	 */
	private boolean canViewAmount;
	/**
	 * Read from the map only for types 0, 3 and 5 when amount viewing is allowed. Otherwise it
	 * keeps its earlier value (false on a fresh instance), and only those three cases test it.
	 */
	private boolean canViewCost;
	/**
	 * Selects the switch case in fillDetails and is sent as the second entry of the detail
	 * request. Defaults to 0 when a restored bundle lacks "type".
	 */
	private int orderType;
	private CardView notesCard;

	/**
	 * Requires bindViews to have run and orderData to be non-null. Fields common to every type are
	 * written first, then the switch overrides labels, text and visibility for orderType. An
	 * unknown type falls to default and keeps only the common fields.
	 */
	private void fillDetails() {
		docNo.setText(BillUtils.concatSerializables("单据编号:",orderData.getString("单据编号")));
		orderDate.setText(BillUtils.concatSerializables("单据日期:",orderData.getString("单据日期")));
		orderTime.setText(BillUtils.concatSerializables("单据时间:",orderData.getString("单据时间")));
		handinPerson.setText(BillUtils.concatSerializables("经手人:",orderData.getString("经手人")));
		// The general money line is masked only by canViewAmount. Cases 0, 3 and 5 overwrite it to
		// also need cost permission: with canViewAmount true and canViewCost false, those types
		// show 金额:*** while type 1 shows the real amount.
		orderMoney.setText(BillUtils.concatSerializables("金额:",canViewAmount?CommonUtil.formatDecimal(orderData.getString("金额")):"***"));
		vendorContact.setText(BillUtils.concatSerializables("联系人:",orderData.getString("联系人")));
		vendorTel.setText(BillUtils.concatSerializables("联系电话:",orderData.getString("电话")));
		vendorNote.setText(BillUtils.concatSerializables("摘要:",orderData.getString("摘要")));
		telephone.setText(BillUtils.concatSerializables("手机号:", orderData.getString("往来单位手机")));
		quantity.setText(BillUtils.concatSerializables("数量:",CommonUtil.formatDecimal(orderData.getString("数量"),BillUtils.quantityScale)));
		vendorName.setText(BillUtils.concatSerializables("名称:",orderData.getString("往来单位名称")));
		additions.setText(BillUtils.concatSerializables("附加说明:", orderData.getString("附加说明")));
		docName.setText(BillUtils.concatSerializables(orderData.getString("单据类型"),"信息"));
		switch (orderType) {
		case 0:
			orderMoney.setText(BillUtils.concatSerializables("金额:", canViewCost&&canViewAmount? CommonUtil.formatDecimal(orderData.getString("金额")):"***"));
			payAccount.setText(BillUtils.concatSerializables("付款账户:", orderData.getString("收/付款账户")));
			deliveryDate.setVisibility(View.GONE);
			alreadyPay.setVisibility(View.VISIBLE);
			alreadyPrePay.setVisibility(View.VISIBLE);
			orderDiscount.setVisibility(View.VISIBLE);
			deliveryAddress.setText(BillUtils.concatSerializables("送货地址:", orderData.getString("送货地址")));
			// Masking keeps each label and replaces only the figure with ***, so the layout keeps
			// its shape for users without the amount right.
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("付款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
				orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", CommonUtil.formatDecimal(orderData.getString("整单折让"))));
				alreadyPay.setText(BillUtils.concatSerializables("此前应付:", CommonUtil.formatDecimal(orderData.getString("此前应收/付"))));
				alreadyPrePay.setText(BillUtils.concatSerializables("此前预付:", CommonUtil.formatDecimal(orderData.getString("此前预收/付"))));
			}else{
				payMoney.setText("付款金额:***" );
				orderDiscount.setText("整单优惠:***");
				alreadyPay.setText("此前应付:***");
				alreadyPrePay.setText("此前预付:***");
			}
			priceTracked.setText(BillUtils.concatSerializables("价格跟踪本单:", CommonUtil.isTrue(orderData.getString("价格跟踪本单"))?"是":"否"));
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			break;
		case 1:
			// Receiving-side wording: the account and money labels use 收款, the previous balances
			// use 此前应收/此前预收, and the party card gets a customer title.
			payAccount.setText(BillUtils.concatSerializables("收款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("收款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("收款金额:***" );
			}
			partyTitle.setText("客户信息");
			deliveryDate.setVisibility(View.GONE);
			alreadyPay.setVisibility(View.VISIBLE);
			alreadyPrePay.setVisibility(View.VISIBLE);
			orderDiscount.setVisibility(View.VISIBLE);
			deliveryAddress.setVisibility(View.VISIBLE);
			deliveryAddress.setText(BillUtils.concatSerializables("送货地址:", orderData.getString("送货地址")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("收款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
				orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", CommonUtil.formatDecimal(orderData.getString("整单折让"))));
				alreadyPay.setText(BillUtils.concatSerializables("此前应收:", CommonUtil.formatDecimal(orderData.getString("此前应收/付"))));
				alreadyPrePay.setText(BillUtils.concatSerializables("此前预收:", CommonUtil.formatDecimal(orderData.getString("此前预收/付"))));
			}else{
				payMoney.setText("收款金额:***" );
				orderDiscount.setText("整单优惠:***");
				alreadyPay.setText("此前应收:***");
				alreadyPrePay.setText("此前预收:***");
			}
			priceTracked.setText(BillUtils.concatSerializables("价格跟踪本单:", CommonUtil.isTrue(orderData.getString("价格跟踪本单"))?"是":"否"));
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			// Case 1 is the only case that shows the delivery contact line; case 4 is the only
			// other one that shows the stored-value line.
			cardPay.setVisibility(View.VISIBLE);
			priceTracked.setVisibility(View.VISIBLE);
			deliveryMen.setText(BillUtils.concatSerializables("送货联系人:", orderData.getString("送货联系人")));
			deliveryMen.setVisibility(View.VISIBLE);
			// Uses String.format rather than concatSerializables, but the *** branch applies the
			// same amount masking.
			cardPay.setText(String.format("储值支付:%s", canViewAmount 
									? CommonUtil.formatDecimal(orderData.getString("储值卡支付")) : "***"));
			break;
		case 3:
			orderMoney.setText(BillUtils.concatSerializables("金额:", canViewCost&&canViewAmount ? CommonUtil.formatDecimal(orderData.getString("金额")):"***"));
			payAccount.setText(BillUtils.concatSerializables("收款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("收款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("收款金额:***" );
			}
			deliveryDate.setVisibility(View.GONE);
			alreadyPay.setVisibility(View.VISIBLE);
			alreadyPrePay.setVisibility(View.VISIBLE);
			orderDiscount.setVisibility(View.VISIBLE);
			if(canViewAmount){
				orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", CommonUtil.formatDecimal(orderData.getString("整单折让"))));
				alreadyPay.setText(BillUtils.concatSerializables("此前应付:", CommonUtil.formatDecimal(orderData.getString("此前应收/付"))));
				alreadyPrePay.setText(BillUtils.concatSerializables("此前预付:", CommonUtil.formatDecimal(orderData.getString("此前预收/付"))));
			}else{
				orderDiscount.setText("整单优惠:***");
				alreadyPay.setText("此前应付:***");
				alreadyPrePay.setText("此前预付:***");
			}
			// Price tracking is hidden for this type; the common section never sets its
			// visibility.
			priceTracked.setVisibility(View.GONE);
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			break;
		case 4:
			payAccount.setText(BillUtils.concatSerializables("付款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("付款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("付款金额:***" );
			}
			partyTitle.setText("客户信息");
			deliveryDate.setVisibility(View.GONE);
			alreadyPay.setVisibility(View.VISIBLE);
			alreadyPrePay.setVisibility(View.VISIBLE);
			orderDiscount.setVisibility(View.VISIBLE);
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("付款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
				orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", CommonUtil.formatDecimal(orderData.getString("整单折让"))));
				alreadyPay.setText(BillUtils.concatSerializables("此前应收:", CommonUtil.formatDecimal(orderData.getString("此前应收/付"))));
				alreadyPrePay.setText(BillUtils.concatSerializables("此前预收:", CommonUtil.formatDecimal(orderData.getString("此前预收/付"))));
			}else{
				payMoney.setText("付款金额:***" );
				orderDiscount.setText("整单优惠:***");
				alreadyPay.setText("此前应收:***");
				alreadyPrePay.setText("此前预收:***");
			}
			priceTracked.setVisibility(View.GONE);
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			cardPay.setVisibility(View.VISIBLE);
			cardPay.setText(String.format("储值支付:%s", canViewAmount
									? CommonUtil.formatDecimal(orderData.getString("储值卡支付")) : "***"));
			break;
		case 5:
			orderMoney.setText(BillUtils.concatSerializables("金额:", canViewCost&&canViewAmount ? CommonUtil.formatDecimal(orderData.getString("金额")):"***"));
			// Types 5 and 6 both read 到货/取货日期 but give it different labels. Of the listed cases,
			// only these two fill deliveryDate and leave it unhidden.
			deliveryDate.setText(BillUtils.concatSerializables("到货日期:",orderData.getString("到货/取货日期")));
			payAccount.setText(BillUtils.concatSerializables("预付款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("预付款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("预付款金额:***" );
			}
			partyTitle.setText("供应商信息");
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			break;
		case 6:
			deliveryDate.setText(BillUtils.concatSerializables("交货日期:",orderData.getString("到货/取货日期")));
			payAccount.setText(BillUtils.concatSerializables("预收款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("预收款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("预收款金额:***" );
			}
			partyTitle.setText("客户信息");
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("库房1")));
			break;
		case 7:
			// 库房2 fills the outbound store line and 库房1 the inbound one. The payment lines and the
			// whole customer card are hidden.
			outStore.setText(BillUtils.concatSerializables("出库仓库:", orderData.getString("库房2")));
			storeName.setText(BillUtils.concatSerializables("入库仓库:", orderData.getString("库房1")));
			outStore.setVisibility(View.VISIBLE);
			deliveryDate.setVisibility(View.GONE);
			payAccount.setVisibility(View.GONE);
			payMoney.setVisibility(View.GONE);
			// 把数量行移到出库仓库所在的布局中
			((ViewGroup) quantity.getParent()).removeView(quantity);
			((ViewGroup) outStore.getParent()).addView(quantity,9);
			customerCard.setVisibility(View.GONE);
			break;
		// Shows both stores and both quantities. With canViewAmount false, orderMoney keeps the
		// common 金额:*** text instead of the 差额 label, and orderDiscount is not made visible.
		case 14:
			payAccount.setText(BillUtils.concatSerializables("收款账户:", orderData.getString("收/付款账户")));
			outStore.setText(BillUtils.concatSerializables("出库仓库:",orderData.getString("库房2")));
			outStoreNum.setText(BillUtils.concatSerializables("出库数量:",CommonUtil.formatDecimal(orderData.getString("出库数量"),BillUtils.quantityScale)));
			storeName.setText(BillUtils.concatSerializables("入库仓库:", orderData.getString("库房1")));
			quantity.setText(BillUtils.concatSerializables("入库数量:",CommonUtil.formatDecimal(orderData.getString("入库数量"),BillUtils.quantityScale)));
			partyTitle.setText("客户信息");
			deliveryDate.setVisibility(View.GONE);
			alreadyPay.setVisibility(View.VISIBLE);
			alreadyPrePay.setVisibility(View.VISIBLE);
			outStoreNum.setVisibility(View.VISIBLE);
			inStoreMoney.setVisibility(View.VISIBLE);
			outStore.setVisibility(View.VISIBLE);
			outStockMoney.setVisibility(View.VISIBLE);
			if(canViewAmount){
				// The difference figure comes from 含税金额, not 金额, and replaces the common money
				// line.
				orderMoney.setText(BillUtils.concatSerializables("差额:", CommonUtil.formatDecimal(orderData.getString("含税金额"))));
				inStoreMoney.setText(BillUtils.concatSerializables("入库金额:", CommonUtil.formatDecimal(orderData.getString("入库金额"))));
				outStockMoney.setText(BillUtils.concatSerializables("出库金额:", CommonUtil.formatDecimal(orderData.getString("出库金额"))));
				orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", CommonUtil.formatDecimal(orderData.getString("整单折让"))));
				orderDiscount.setVisibility(View.VISIBLE);
				alreadyPay.setText(BillUtils.concatSerializables("此前应收:", CommonUtil.formatDecimal(orderData.getString("此前应收/付"))));
				alreadyPrePay.setText(BillUtils.concatSerializables("此前预收:", CommonUtil.formatDecimal(orderData.getString("此前预收/付"))));
				payMoney.setText(BillUtils.concatSerializables("收款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				inStoreMoney.setText("入库金额:***");
				payMoney.setText("收款金额:***" );
				alreadyPay.setText("此前应收:***");
				alreadyPrePay.setText("此前预收:***");
				outStockMoney.setText("出库金额:***");
			}
			break;
		// Types 100 and 101 run identical code: store, date, quantity and payment lines are
		// hidden, and only the discount is added.
		case 100:
			storeName.setVisibility(View.GONE);
			deliveryDate.setVisibility(View.GONE);
			quantity.setVisibility(View.GONE);
			payAccount.setVisibility(View.GONE);
			payMoney.setVisibility(View.GONE);
			orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", canViewAmount?CommonUtil.formatDecimal(orderData.getString("整单折让")):"***"));
			partyTitle.setText("往来单位信息");
			orderDiscount.setVisibility(View.VISIBLE);
			break;
		case 101:
			storeName.setVisibility(View.GONE);
			deliveryDate.setVisibility(View.GONE);
			quantity.setVisibility(View.GONE);
			payAccount.setVisibility(View.GONE);
			payMoney.setVisibility(View.GONE);
			orderDiscount.setText(BillUtils.concatSerializables("整单优惠:", canViewAmount?CommonUtil.formatDecimal(orderData.getString("整单折让")):"***"));
			partyTitle.setText("往来单位信息");
			orderDiscount.setVisibility(View.VISIBLE);
			break;
		// Unlike 103, this type fills the pay account but hides the pay amount and the customer
		// card.
		case 102:
			storeName.setVisibility(View.GONE);
			deliveryDate.setVisibility(View.GONE);
			quantity.setVisibility(View.GONE);
			customerCard.setVisibility(View.GONE);
			payAccount.setText(BillUtils.concatSerializables("付款账户:", orderData.getString("收/付款账户")));
			payMoney.setVisibility(View.GONE);
			break;
		case 103:
			storeName.setVisibility(View.GONE);
			deliveryDate.setVisibility(View.GONE);
			quantity.setVisibility(View.GONE);
			payAccount.setText(BillUtils.concatSerializables("付款账户:", orderData.getString("收/付款账户")));
			if(canViewAmount){
				payMoney.setText(BillUtils.concatSerializables("付款金额:", CommonUtil.formatDecimal(orderData.getString("收/付款金额"))));
			}else{
				payMoney.setText("付款金额:***" );
			}
			partyTitle.setText("往来单位信息");
			break;
		// The only case that hides the money line and reads the store from 仓库 instead of 库房1. The
		// additional note is rewritten from 附加说明 when offline and from 备注 when online.
		case 1002:
			orderMoney.setVisibility(View.GONE);
			deliveryDate.setVisibility(View.GONE);
			storeName.setText(BillUtils.concatSerializables("仓库:", orderData.getString("仓库")));
			customerCard.setVisibility(View.GONE);
			payAccount.setVisibility(View.GONE);
			vendorNote.setText(BillUtils.concatSerializables("摘要:",orderData.getString("摘要")));
			additions.setText(BillUtils.concatSerializables("附加说明:",offline?orderData.getString("附加说明"):orderData.getString("备注")));
			payMoney.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up every view, wires the card click and the popup helper, then starts the asynchronous
	 * permission check. Nothing is filled until its callback fires, so orderData, orderType and
	 * both permission flags are set only inside onLoaded.
	 */
	private void bindViews(View v) {
		customerCard = (CardView) v.findViewById(R.id.custlayout);
		docName = (TextView) v.findViewById(R.id.docname);
		partyTitle = (TextView) v.findViewById(R.id.vendor);
		docNo = (TextView) v.findViewById(R.id.docno);
		orderTime = (TextView) v.findViewById(R.id.order_time);
		orderDate = (TextView) v.findViewById(R.id.order_date);
		deliveryDate = (TextView) v.findViewById(R.id.delivery_date);
		orderMoney = (TextView) v.findViewById(R.id.order_money);
		storeName = (TextView) v.findViewById(R.id.store);
		payAccount = (TextView) v.findViewById(R.id.pay_account);
		payMoney = (TextView) v.findViewById(R.id.pay_money);
		handinPerson = (TextView) v.findViewById(R.id.handin);
		vendorName = (TextView) v.findViewById(R.id.v_name);
		vendorContact = (TextView) v.findViewById(R.id.v_contact);
		vendorTel = (TextView) v.findViewById(R.id.v_tel);
		vendorNote = (TextView) v.findViewById(R.id.v_note);
		telephone = (TextView) v.findViewById(R.id.telphone);
		quantity = (TextView) v.findViewById(R.id.number);
		additions = (TextView) v.findViewById(R.id.additions);
		orderDiscount = (TextView) v.findViewById(R.id.orderdiscount);
		alreadyPay = (TextView) v.findViewById(R.id.alreadypay);
		alreadyPrePay = (TextView) v.findViewById(R.id.alreadyprepay);
		priceTracked = (TextView) v.findViewById(R.id.pricetracked);//价格跟踪本单
		outStore = (TextView) v.findViewById(R.id.outstore);//出库仓库
		outStoreNum = (TextView) v.findViewById(R.id.outstorenum); // 出库数量
		inStoreMoney = (TextView) v.findViewById(R.id.instoremoney); // 入库金额
		outStockMoney = (TextView) v.findViewById(R.id.outstockmoney);//出库金额
		deliveryAddress = (TextView) v.findViewById(R.id.deliveryadd);//送货地址
		cardPay = (TextView) v.findViewById(R.id.cardpay);//储值支付
		deliveryMen = (TextView) v.findViewById(R.id.deliverymen);//送货联系人
		notesCard = (CardView) v.findViewById(R.id.notesLayout);

		customerCard.setOnClickListener(this);

		// A new popup helper is made on each view creation and reports its clicks back to onClick.
		popupHelper = DateFilterPopup.newInstance();
		popupHelper.setClickListener(this);
		
		new PermissionLoader(getActivity(),"ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
			
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				// Reassigns orderData to the arguments Bundle, replacing any bundle restored in
				// onCreate. orderType is reread from it, or keeps its prior value when there are
				// no arguments.
				orderData = getArguments();
				if (orderData != null) {
					orderType = orderData.getInt("type");
				}
				// canViewCost is fetched only for types 5, 0 and 3 when amounts are visible; every
				// other type leaves it unchanged.
				canViewAmount = map.get("查看金额权限");
				if((orderType == 5 || orderType == 0 || orderType == 3) &&
						canViewAmount){
					canViewCost = map.get("查看成本权限");
				}
				if (keywords != null){ //已从保存的状态恢复，不用重新加载明细
					fillDetails();
				}else{
					loadDetails();
				}
			}
		});

	}

	/**
	 * 入口，新建fragment
	 */
	public static OrderDetailFragment newInstance(Bundle b) {
		OrderDetailFragment f = new OrderDetailFragment();
		f.setArguments(b);
		return f;
	}

	/**
	 * Builds a positional request and asks dataLoader for the bill's detail; the order of the five
	 * entries is what the loader receives. Only the first returned row is used. Each of its pairs
	 * is copied into orderData and overwrites a same-named key, so a row value for 摘要 replaces the
	 * one passed in the arguments.
	 */
	private void loadDetails() {
		DataCallback dataCallback = new DataCallback(){
			@Override
			public void handleError(String errorMsg,Exception e) {
				DialogUtil.showToast(getActivity(), errorMsg);
			}

			@Override
			public void onListLoaded(List<Map<String, String>> data,String[] keywords,boolean dataEmpty) {
				// keywords is stored before the empty check, so a later restore skips reloading
				// even when nothing was found.
				OrderDetailFragment.this.keywords = keywords;
				// A reply that arrives after the fragment is detached neither merges data nor
				// calls the activity.
				if (!dataEmpty && getActivity() != null) {
					for (String key : data.get(0).keySet()) {
						orderData.putString(key, data.get(0).get(key));
					}
					((Orders_Detail) getActivity()).loadAccounts(orderData);
					fillDetails();
				} else {
					DialogUtil.showToast(getActivity(), "没有找到单据的明细数据");
				}
			}
		};

		List<Object> request = new ArrayList<Object>();
		// Request code as sent to the loader. It is followed by the type, the bill state (2 when
		// billState is absent), the 单据ID value run through toIntOrZero, and the effective user ID.
		request.add(57);
		request.add(orderType);
		request.add(orderData.getInt("billState",2));
		request.add(CommonUtil.toIntOrZero(orderData.getString("单据ID")));
		request.add(BaseApplication.getEffectiveUserId());
		dataLoader.load(dataCallback, request);
	}

	/**
	 * Keeps only the first of several numbers. The landline under 电话 is split at the full-width
	 * comma "，" and the mobile under 往来单位手机 at the ASCII comma, so "1381，1390" gives "1381". With
	 * no orderData, both stay empty.
	 */
	@Override
	public void onClick(View v) {
		String phone1 = "";
		String phone2 = "";
		if(orderData != null) {
			phone1 = orderData.getString("电话","");
			if(phone1.contains("，")) {
				phone1 = phone1.split("，")[0];
			}
			phone2 = orderData.getString("往来单位手机","");
			if(phone2.contains(",")) {
				phone2 = phone2.split(",")[0];
			}
		}
		switch (v.getId()) {
			// Clicking the card opens the customer popup, anchored as a dropdown of the card.
			case R.id.custlayout:
				popupHelper.inflateLayout(getActivity(), R.layout.popcustomer);
				popupHelper.showAsDropdown(customerCard);
				break;
			case R.id.mmslayout: {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Texting prefers the mobile number. phone1 is used only when the mobile is not a
				// phone number and the landline is. Every other case, including null orderData,
				// puts phone2 in the smsto URI, and it may be empty.
				if(orderData == null || CommonUtil.isPhoneNumber(orderData.getString("往来单位手机"))
						|| !CommonUtil.isPhoneNumber(orderData.getString("电话"))) {
					intent.setData(Uri.parse("smsto:" + phone2));
				}else {
					intent.setData(Uri.parse("smsto:" + phone1));
				}
				Intent shareIntent = Intent.createChooser(intent, "请选择");
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				popupHelper.dismiss();
				break;
			}
			case R.id.tellayout:
				// The open popup is dismissed before popupHelper is reinflated with the phone
				// layout and shown again at the same anchor.
				popupHelper.dismiss();
				popupHelper.inflateLayout(getActivity(), R.layout.poptelphone);
				popupHelper.showAsDropdown(customerCard);
				break;
			// tel_layout dials the mobile number (phone2) and phone_layout the landline (phone1).
			// Each goes through a chooser, then the popup closes.
			case R.id.tel_layout: {
				Intent intent = Intent.createChooser(new Intent(
						Intent.ACTION_DIAL, Uri.parse("tel:" + phone2)), "请选择");
				if (intent != null) {
					startActivity(intent);
				}
				popupHelper.dismiss();
				break;
			}
			case R.id.phone_layout: {
				Intent intent = Intent.createChooser(new Intent(
						Intent.ACTION_DIAL, Uri.parse("tel:" + phone1)), "请选择");
				if (intent != null) {
					startActivity(intent);
				}
				popupHelper.dismiss();
				break;
			}

		}
	}

	/**
	 * Saves both the bill bundle and keywords. onCreate restores the bundle only when keywords is
	 * non-null, which happens only after a detail load has returned.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("bundle", orderData);
		outState.putStringArray("keyword", keywords);
	}

	/**
	 * offline is read from the arguments only while dataLoader is still null, so getArguments()
	 * must be non-null on first creation. Offline bills use loader strategy 2; online ones use
	 * FORCE_NET.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.orderdetailmain, container,false);
		if (dataLoader == null) {
			offline = getArguments().getBoolean("offline", false);
			if(offline) {
				dataLoader = ApiFactory.getStrategy(getActivity(), 2);
			}else {
				dataLoader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
			}
		}
		bindViews(view);
		return view;
	}

	/**
	 * Restores keywords first, then the bill bundle only if keywords survived, then orderType with
	 * 0 as default. The permission callback later replaces orderData with the arguments, but a
	 * non-null keywords is what makes it call fillDetails instead of loadDetails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				keywords = savedInstanceState.getStringArray("keyword");
				if (keywords != null){
					orderData = savedInstanceState.getBundle("bundle");
				}
				if (orderData != null){
					orderType = orderData.getInt("type", 0);
				}
		}
	}
}
