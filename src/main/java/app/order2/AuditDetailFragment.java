/*
 * Shows the header details of one document: it reads a category, draft flag, draft id and title
 * from its arguments, checks the amount and cost permissions, then either redraws a record kept
 * from a saved state or requests it through a loader obtained with the FORCE_NET flag. The loader
 * returns rows plus a keyword array whose entries serve both as map keys and as on-screen labels.
 * showOrderInfo fills the shared fields from these, then a switch on category relabels, repurposes
 * or hides fields, and for categories 14 and 61 it inserts extra rows. Tapping the customer card
 * or the clerk row opens a popup, and a mode flag set by that tap decides whose numbers the
 * message and dial actions use. The record and keywords are saved across recreation, so the
 * request is skipped when both come back.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created anew in every onResume with this fragment as its click listener; onClick reuses the
	 * same instance to switch between the contact layout and the telephone layout.
	 */
	private DateFilterPopup popup;
	/**
	 * Category from the arguments: it picks the branch in showOrderInfo, decides whether the cost
	 * permission is also required, and is sent as the second request parameter.
	 */
	private int category = 0;
	/**
	 * Sent as the third and fourth request parameters; both are overwritten in onCreateView, where
	 * getInt yields 0 for a missing key, so the initial 4 survives only when there are no
	 * arguments.
	 */
	private int isDraft = 0;
	private int draftId = 4;
	/**
	 * One record keyed by keyword strings, set by the loader callback or restored in onCreate;
	 * while it is null the message and dial actions only dismiss the popup.
	 */
	private Map<String, String> orderInfo;
	/**
	 * Column names delivered with the rows and used by position, up to index 27, both as map keys
	 * and as label text.
	 */
	protected String[] keywords;
	/**
	 * True after the customer card is tapped, false after the clerk row; the message and dial
	 * actions then read keyword indexes 26 and 7 in the first case and 27 and 11 in the second.
	 */
	private boolean isCustomerMode = true;

	private TextView docNoView;
	private TextView docDateView;
	private TextView payMoneyView;

	private TextView discountView;
	private TextView deliveryDateView;
	private TextView docAmountView;
	private TextView storeNameView;
	private TextView payAccountView;
	private TextView vendorNoView;
	private TextView vendorNameView;
	private TextView compTitleView;
	private TextView vendorContactView;
	private TextView vendorTelView;
	private TextView vendorPhoneView;
	/**
	 * Tapping this card opens the popup in customer mode, and the card is also the popup's anchor
	 * in that mode; several categories hide it.
	 */
	private CardView custCard;
	private TextView salesNameView;
	private TextView salesTelView;
	private TextView salesPhoneView;
	private TextView makerView;
	/**
	 * Serves only as the popup anchor in clerk mode; no record data is written to it.
	 */
	private TextView gpLayout;
	private TextView notesView;
	private TextView additionsView;
	/**
	 * Title taken from the arguments. bindViews reads it, so onCreateView must set it before
	 * calling bindViews.
	 */
	private String orderInfoArg;

	/**
	 * Set in onCreateView; loadOrderInfo passes it the callback and the parameter list.
	 */
	private DataLoader orderLoader;
	/**
	 * Container into which categories 14 and 61 insert extra rows at fixed child indexes, so the
	 * child order of the layout matters.
	 */
	private LinearLayout orderLayout;
	/**
	 * Decided in the permission callback before that path calls showOrderInfo or loadOrderInfo;
	 * when it is false, money values are replaced by three asterisks.
	 */
	private boolean canViewAmount;

	/**
	 * Looks up every view in the inflated layout and wires the customer card and clerk row to
	 * onClick. The document name view is the only view filled here, from orderInfoArg plus a fixed
	 * suffix, and it is kept only as a local.
	 */
	private void bindViews(View inflatedView) {
		custCard = (CardView) inflatedView.findViewById(R.id.custcard);
		orderLayout = (LinearLayout) inflatedView.findViewById(R.id.orderlayout);
		docNoView = (TextView) inflatedView.findViewById(R.id.docno);
		docDateView = (TextView) inflatedView.findViewById(R.id.docdate);
		deliveryDateView = (TextView) inflatedView.findViewById(R.id.delivery_date);
		docAmountView = (TextView) inflatedView.findViewById(R.id.doc_amont);
		storeNameView = (TextView) inflatedView.findViewById(R.id.store_name);
		payAccountView = (TextView) inflatedView.findViewById(R.id.pay_account);
		payMoneyView = (TextView) inflatedView.findViewById(R.id.pay_money);
		makerView = (TextView) inflatedView.findViewById(R.id.maker);
		vendorNameView = (TextView) inflatedView.findViewById(R.id.vendor_name);
		vendorNoView = (TextView) inflatedView.findViewById(R.id.vendor_no);
		vendorContactView = (TextView) inflatedView.findViewById(R.id.vendor_contact);
		vendorTelView = (TextView) inflatedView.findViewById(R.id.vendor_tel);
		salesNameView = (TextView) inflatedView.findViewById(R.id.sales_name);
		salesTelView = (TextView) inflatedView.findViewById(R.id.sales_tel);
		discountView = (TextView) inflatedView.findViewById(R.id.discount);
		TextView textView = (TextView) inflatedView.findViewById(R.id.docname);
		compTitleView = (TextView) inflatedView.findViewById(R.id.comp);
		vendorPhoneView = (TextView) inflatedView.findViewById(R.id.vendor_telphone);
		salesPhoneView = (TextView) inflatedView.findViewById(R.id.sales_telphone);
		gpLayout = (TextView) inflatedView.findViewById(R.id.gp);
		notesView = (TextView) inflatedView.findViewById(R.id.notes);
		additionsView = (TextView) inflatedView.findViewById(R.id.additions);
		// These two views are the only ones bound here that open the popup; the other ids handled
		// in onClick belong to the popup layouts.
		custCard.setOnClickListener(this);
		inflatedView.findViewById(R.id.clerklayout).setOnClickListener(this);

		textView.setText(BillUtils.buildRequestUrl(new String[] { orderInfoArg, "信息" }));
	}

	/**
	 * The bundle becomes the arguments. Without it, onCreateView neither binds nor loads, and the
	 * layout stays unfilled.
	 */
	public static AuditDetailFragment newInstance(Bundle bundle) {
		AuditDetailFragment auditDetailFragment = new AuditDetailFragment();
		auditDetailFragment.setArguments(bundle);
		return auditDetailFragment;
	}

	/**
	 * Needs bound views and keywords with at least 28 entries. Common fields are filled first,
	 * each from a label and the value stored at the same keyword index. The switch then overrides
	 * labels and visibility per category; a category with no case keeps only the common text.
	 */
	public void showOrderInfo(Map<String, String> map) {
		orderInfo = map;
		// Here the keyword is both the label and the key: keywords[3] supplies the prefix and
		// looks up the value, giving label, colon, value.
		docNoView.setText(BillUtils.buildRequestUrl(new String[] { keywords[3], ":", map.get(keywords[3]) }));
		docDateView.setText(BillUtils.buildRequestUrl(new String[] { keywords[2], ":", map.get(keywords[2]) }));
		deliveryDateView.setText(BillUtils.buildRequestUrl(new String[] { "到货日期", ":", map.get(keywords[17]) }));
		// Money goes through formatDecimal only when canViewAmount is true; otherwise the fixed
		// asterisk string is shown in its place.
		docAmountView.setText(BillUtils.buildRequestUrl(new String[] { keywords[8], ":",
				canViewAmount ? CommonUtil.formatDecimal((Object) map.get(keywords[8])) : "***" }));
		storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "仓库:", map.get(keywords[13]) }));
		makerView.setText(BillUtils.buildRequestUrl(new String[] { keywords[12], ":", map.get(keywords[12]) }));
		discountView.setText(BillUtils.buildRequestUrl(new String[] { "整单优惠:",
				canViewAmount ? CommonUtil.formatDecimal((Object) map.get(keywords[18])) : "***" }));
		vendorContactView.setText(BillUtils.buildRequestUrl(new String[] { keywords[6], ":", map.get(keywords[6]) }));
		vendorTelView.setText(BillUtils.buildRequestUrl(new String[] { keywords[7], ":", map.get(keywords[7]) }));
		salesNameView.setText(BillUtils.buildRequestUrl(new String[] { keywords[10], ":", map.get(keywords[10]) }));
		salesTelView.setText(BillUtils.buildRequestUrl(new String[] { "电话:", map.get(keywords[11]) }));
		vendorPhoneView.setText(BillUtils.buildRequestUrl(new String[] { "手机:", map.get(keywords[26]) }));
		salesPhoneView.setText(BillUtils.buildRequestUrl(new String[] { "手机:", map.get(keywords[27]) }));
		notesView.setText(BillUtils.buildRequestUrl(new String[] { "单据摘要:", map.get(keywords[15]) }));
		additionsView.setText(BillUtils.buildRequestUrl(new String[] { "附加说明:", map.get(keywords[16]) }));

		// The visibility values are Android View constants: 0 is VISIBLE and 8 is GONE.
		switch (category) {
		// Uses payment labels and supplier naming, shows the discount and hides the delivery date.
		case 0:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "付款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "付款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));
			discountView.setVisibility(0);
			deliveryDateView.setVisibility(8);

			break;
		// The delivery date text set here is hidden two lines below, so only the receipt fields
		// and customer labels are visible.
		case 1:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "收款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "收款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("客户信息");
			deliveryDateView
					.setText(BillUtils.buildRequestUrl(new String[] { "交货日期", ":", map.get(keywords[17]) }));
			discountView.setVisibility(0);
			deliveryDateView.setVisibility(8);
			break;
		// Uses receipt labels with supplier naming; the store line switches from keywords[13] to
		// keywords[14], overwriting the common value.
		case 3:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "收款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "收款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));
			discountView.setVisibility(0);
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "仓库:", map.get(keywords[14]) }));
			deliveryDateView.setVisibility(8);

			break;
		// Uses payment labels with customer naming and retitles the company card.
		case 4:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "付款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "付款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("客户信息");
			discountView.setVisibility(0);
			deliveryDateView.setVisibility(8);

			break;
		// Uses advance-payment labels and changes no visibility, so the discount and delivery date
		// keep whatever state the layout or an earlier call left.
		case 5:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "预付款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "预付款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("预付款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));

			break;
		// Uses advance-receipt labels; unlike case 1, the delivery date set here is not hidden.
		case 6:
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "预收款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "预收款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("预收款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			deliveryDateView
					.setText(BillUtils.buildRequestUrl(new String[] { "交货日期", ":", map.get(keywords[17]) }));
			compTitleView.setText("客户信息");

			break;
		// The delivery-date view is reused to show the quantity at keywords[9], formatted with
		// BillUtils.quantityScale. The maker view shows keywords[0], and the store and account
		// views carry warehouse 14 and warehouse 13. The money row and the customer card are
		// hidden.
		case 7:
			deliveryDateView.setText(
					BillUtils.buildRequestUrl(
							new String[] { keywords[9], ":",
									CommonUtil.formatDecimal(map.get(keywords[9]), BillUtils.quantityScale) }));
			makerView.setText(BillUtils.buildRequestUrl(new String[] { keywords[0], ":", map.get(keywords[0]) }));
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "出库仓库:", map.get(keywords[14]) }));
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "入库仓库:", map.get(keywords[13]) }));
			payMoneyView.setVisibility(8);
			custCard.setVisibility(8);
			break;
		// Same as case 7, except that warehouses 13 and 14 swap places between the store and
		// account views.
		case 8:
			deliveryDateView.setText(
					BillUtils.buildRequestUrl(
							new String[] { keywords[9], ":",
									CommonUtil.formatDecimal(map.get(keywords[9]), BillUtils.quantityScale) }));
			makerView.setText(BillUtils.buildRequestUrl(new String[] { keywords[0], ":", map.get(keywords[0]) }));
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "入库仓库:", map.get(keywords[13]) }));
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "出库仓库:", map.get(keywords[14]) }));
			payMoneyView.setVisibility(8);
			custCard.setVisibility(8);
			break;
		// Besides relabeling, this case builds four extra text rows and inserts them into
		// orderLayout. The document amount is replaced by the keywords[22] value at quantity
		// scale.
		case 14:
			deliveryDateView.setVisibility(8);
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "收款账户:", map.get(keywords[24]) }));
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "出库仓库:", map.get(keywords[14]) }));
			TextView textView = new TextView(getActivity());
			textView.setText(BillUtils.buildRequestUrl(
					new String[] { keywords[21], ":", canViewAmount ? CommonUtil.formatDecimal((Object) map.get(keywords[21])) : "***" }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "收款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
				docAmountView.setText(BillUtils.buildRequestUrl(
						new String[] { keywords[22], ":", CommonUtil.formatDecimal(map.get(keywords[22]), BillUtils.quantityScale) }));
			} else {
				payMoneyView.setText("收款金额:***");
				docAmountView.setText(BillUtils.buildRequestUrl(new String[] { keywords[22], ":***" }));
			}
			TextView textView2 = new TextView(getActivity());
			textView2.setText(BillUtils.buildRequestUrl(new String[] { "入库仓库:", map.get(keywords[13]) }));
			TextView textView3 = new TextView(getActivity());
			textView3.setText(
					BillUtils.buildRequestUrl(new String[] { keywords[20], ":",
							CommonUtil.formatDecimal(map.get(keywords[20]), BillUtils.quantityScale) }));
			TextView textView4 = new TextView(getActivity());
			textView4.setText(BillUtils.buildRequestUrl(
					new String[] { keywords[19], ":", canViewAmount ? CommonUtil.formatDecimal((Object) map.get(keywords[19])) : "***" }));
			// This params object belongs to storeNameView, so the margin changes apply to
			// storeNameView as well as to the rows added with it. Density is cast to int before
			// multiplying: at density 2.75 the left margin is 12 × 2 = 24 px.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) storeNameView.getLayoutParams();
			layoutParams.leftMargin = 12 * ((int) getResources().getDisplayMetrics().density);
			layoutParams.topMargin = 3 * ((int) getResources().getDisplayMetrics().density);
			// Insertion order matters. textView2 goes to index 6, then textView at 5 pushes it to
			// 7, then textView4 and textView3 land at 8 and 9. The result is textView at 5, the
			// former child 5 at 6, textView2 at 7, textView4 at 8 and textView3 at 9.
			orderLayout.addView(textView2, 6, layoutParams);
			orderLayout.addView(textView, 5, layoutParams);
			orderLayout.addView(textView4, 8, layoutParams);
			orderLayout.addView(textView3, 9, layoutParams);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("客户信息");
			custCard.setVisibility(0);
			discountView.setVisibility(0);

			break;
		// The store line shows the in/out type read under a literal map key rather than a keyword
		// index; both account rows are hidden.
		case 17:
			deliveryDateView.setVisibility(8);
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "入库类型:", map.get("出/入库类型") }));
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			compTitleView.setText("往来单位信息");
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位编号:", map.get(keywords[4]) }));

			break;
		case 18:
			deliveryDateView.setVisibility(8);
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "出库类型:", map.get("出/入库类型") }));
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			compTitleView.setText("往来单位信息");
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位编号:", map.get(keywords[4]) }));

			break;
		// Like case 14, this adds four rows, with supplier naming and payment labels; the amount
		// and quantity fields use keywords 21 and 22 the other way round.
		case 61:
			discountView.setVisibility(0);
			deliveryDateView.setVisibility(8);
			storeNameView.setText(BillUtils.buildRequestUrl(new String[] { "入库仓库:", map.get(keywords[13]) }));
			TextView textView5 = new TextView(getActivity());
			textView5.setText(
					BillUtils.buildRequestUrl(new String[] { keywords[22], ":",
							CommonUtil.formatDecimal(map.get(keywords[22]), BillUtils.quantityScale) }));
			if (canViewAmount) {
				docAmountView.setText(BillUtils.buildRequestUrl(
						new String[] { keywords[21], ":", CommonUtil.formatDecimal((Object) map.get(keywords[21])) }));
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "付款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				docAmountView.setText(BillUtils.buildRequestUrl(new String[] { keywords[21], ":***" }));
				payMoneyView.setText("付款金额:***");
			}
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "付款账户:", map.get(keywords[24]) }));
			TextView textView6 = new TextView(getActivity());
			textView6.setText(BillUtils.buildRequestUrl(new String[] { "出库仓库:", map.get(keywords[14]) }));
			TextView textView7 = new TextView(getActivity());
			textView7.setText(
					BillUtils.buildRequestUrl(new String[] { keywords[20], ":",
							CommonUtil.formatDecimal(map.get(keywords[20]), BillUtils.quantityScale) }));
			TextView textView8 = new TextView(getActivity());
			textView8.setText(BillUtils.buildRequestUrl(
					new String[] { keywords[19], ":", canViewAmount ? CommonUtil.formatDecimal((Object) map.get(keywords[19])) : "***" }));
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) storeNameView.getLayoutParams();
			layoutParams2.leftMargin = 12 * ((int) getResources().getDisplayMetrics().density);
			layoutParams2.topMargin = 3 * ((int) getResources().getDisplayMetrics().density);
			// Three inserts at index 8 reverse their order. After textView5 goes to 6, textView6
			// sits at 8, then textView7 pushes it to 9, then textView8 pushes both, leaving
			// textView8, textView7 and textView6 at 8, 9 and 10.
			orderLayout.addView(textView5, 6, layoutParams2);
			orderLayout.addView(textView6, 8, layoutParams2);
			orderLayout.addView(textView7, 8, layoutParams2);
			orderLayout.addView(textView8, 8, layoutParams2);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));

			break;
		// Cases 100 and 101 hide the delivery, store and money rows and differ only in supplier
		// versus customer naming.
		case 100:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			discountView.setVisibility(0);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		case 101:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			discountView.setVisibility(0);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		// Hides the name line and the whole customer card, so tapping the card is no longer
		// possible.
		case 102:
			vendorNameView.setVisibility(8);
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			custCard.setVisibility(8);

			break;
		// Cases 103 to 105 keep the account and money rows with payment or receipt labels; 105
		// hides the card instead of naming a party.
		case 103:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "付款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "支付金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("支付金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "往来单位编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");
			break;
		case 104:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "收款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "收款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("收款金额:***");
			}
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		case 105:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setText(BillUtils.buildRequestUrl(new String[] { "付款账户:", map.get(keywords[24]) }));
			if (canViewAmount) {
				payMoneyView.setText(BillUtils.buildRequestUrl(
						new String[] { "付款金额:", CommonUtil.formatDecimal((Object) map.get(keywords[25])) }));
			} else {
				payMoneyView.setText("付款金额:***");
			}
			custCard.setVisibility(8);

			break;
		// Cases 118, 119, 128 and 129 hide the same four rows and differ only in customer versus
		// supplier naming.
		case 118:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		case 119:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		case 128:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "客户名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "客户编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		case 129:
			deliveryDateView.setVisibility(8);
			storeNameView.setVisibility(8);
			payAccountView.setVisibility(8);
			payMoneyView.setVisibility(8);
			vendorNameView.setText(BillUtils.buildRequestUrl(new String[] { "供应商名称:", map.get(keywords[5]) }));
			vendorNoView.setText(BillUtils.buildRequestUrl(new String[] { "供应商编号:", map.get(keywords[4]) }));
			compTitleView.setText("往来单位信息");

			break;
		}
	}

	/**
	 * Sends five values through orderLoader: the fixed 57, the category, the draft flag, the draft
	 * id and the effective user id. It is called only from the permission callback when nothing
	 * was restored, so canViewAmount is already set when the result is drawn.
	 */
	private void loadOrderInfo() {
		DataCallback callback = new DataCallback() {

			@Override
			public void handleError(String response, Exception ex) {
				// Failures are only toasted; orderInfo stays null, so later popup actions do
				// nothing except dismiss.
				DialogUtil.showToast(AuditDetailFragment.this.getActivity(), response);
			}

			@Override
			public void onListLoaded(List<Map<String, String>> results, String[] keyword, boolean needAuth) {

				// When needAuth is set, nothing is stored or drawn and the labels stay as
				// inflated.
				if (needAuth)
					return;

				AuditDetailFragment.this.keywords = keyword;
				// Only the first row is used; an empty list makes get(0) throw.
				AuditDetailFragment.this.orderInfo = results.get(0);

				AuditDetailFragment.this.showOrderInfo(AuditDetailFragment.this.orderInfo);
				// Keep the loaded values in the arguments as well
				Bundle bundle = AuditDetailFragment.this.getArguments();
				// Copies every loaded entry into the arguments bundle; a record key equal to an
				// existing argument name, such as category, replaces that argument's value.
				for (Map.Entry<String, String> entry : AuditDetailFragment.this.orderInfo.entrySet()) {
					bundle.putString(entry.getKey(), entry.getValue());
				}
			}
		};

		List<Object> params = new ArrayList<>();
		params.add(Integer.valueOf(57));
		params.add(Integer.valueOf(category));
		params.add(Integer.valueOf(isDraft));
		params.add(Integer.valueOf(draftId));
		params.add(Integer.valueOf(BaseApplication.getEffectiveUserId()));
		orderLoader.load(callback, params);
	}

	/**
	 * The card and clerk row open the contact popup and record the side that was tapped. The other
	 * ids come from the popup layouts and read that recorded side, so they depend on one of those
	 * two taps having happened first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clerklayout:
		case R.id.custcard:
			// The same popup is re-inflated with the contact layout each time, then anchored under
			// the clerk row or the card.
			popup.inflateLayout(getActivity(), R.layout.popcustomer);
			if (v.getId() == R.id.clerklayout) {
				isCustomerMode = false;
				popup.showAsDropdown(gpLayout);
			} else {
				isCustomerMode = true;
				popup.showAsDropdown(custCard);
			}
			break;
		// The message action prefers the mobile number and falls back to the telephone when the
		// mobile is empty, then wraps a VIEW intent with an smsto URI in a chooser; the popup is
		// dismissed even when no record is loaded.
		case R.id.mmslayout:
			if (orderInfo != null) {
				Intent intent = new Intent("android.intent.action.VIEW");
				if (isCustomerMode) {
					intent.setData(Uri
							.parse(BillUtils.buildRequestUrl(new String[] { "smsto:",
									CommonUtil.firstNonEmpty(orderInfo.get(keywords[26]), orderInfo.get(keywords[7])) })));
				} else {
					intent.setData(Uri
							.parse(BillUtils.buildRequestUrl(new String[] { "smsto:",
									CommonUtil.firstNonEmpty(orderInfo.get(keywords[27]), orderInfo.get(keywords[11])) })));
				}
				Intent chooser = Intent.createChooser(intent, "请选择");
				if (chooser != null)
					startActivity(chooser);
			}
			popup.dismiss();
			break;

		// Replaces the open popup with the telephone layout at the same anchor; isCustomerMode is
		// kept from the first tap.
		case R.id.tellayout:
			popup.dismiss();
			popup.inflateLayout(getActivity(), R.layout.poptelphone);
			if (isCustomerMode) {
				popup.showAsDropdown(custCard);
			} else {
				popup.showAsDropdown(gpLayout);
			}
			break;
		// Opens the dialer with the mobile number (index 26 or 27) after CommonUtil.firstSegment;
		// DIAL fills in the number without placing a call.
		case R.id.tel_layout:
			if (orderInfo == null) {
				popup.dismiss();
				break;
			}
			Intent intent2;
			if (isCustomerMode) {
				intent2 = new Intent("android.intent.action.DIAL",
						Uri.parse(BillUtils.buildRequestUrl(new String[] { "tel:", CommonUtil.firstSegment(orderInfo.get(keywords[26])) })));
			} else {
				intent2 = new Intent("android.intent.action.DIAL",
						Uri.parse(BillUtils.buildRequestUrl(new String[] { "tel:", CommonUtil.firstSegment(orderInfo.get(keywords[27])) })));
			}
			intent2 = Intent.createChooser(intent2, "请选择");
			if (intent2 != null)
				startActivity(intent2);
			popup.dismiss();
			break;
		// Same flow as tel_layout, but it uses the telephone entries at index 7 or 11.
		case R.id.phone_layout:
			if (orderInfo == null) {
				popup.dismiss();
				break;
			}
			Intent intent3;
			if (isCustomerMode) {
				intent3 = new Intent("android.intent.action.DIAL",
						Uri.parse(BillUtils.buildRequestUrl(new String[] { "tel:", CommonUtil.firstSegment(orderInfo.get(keywords[7])) })));
			} else {
				intent3 = new Intent("android.intent.action.DIAL",
						Uri.parse(BillUtils.buildRequestUrl(new String[] { "tel:", CommonUtil.firstSegment(orderInfo.get(keywords[11])) })));
			}
			intent3 = Intent.createChooser(intent3, "请选择");
			if (intent3 != null)
				startActivity(intent3);
			popup.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the record and keywords for onCreate; the cast requires orderInfo to be a HashMap or
	 * null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("info", (HashMap) orderInfo);
		outState.putStringArray("keyword", keywords);
	}

	/**
	 * A fresh popup is made on every resume, and it replaces the reference to any popup kept from
	 * before a pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		popup = DateFilterPopup.newInstance();
		popup.setClickListener(this);
	}

	/**
	 * Reads the arguments, sets orderInfoArg before binding views, then waits for the permission
	 * callback before drawing or loading; without arguments the inflated layout is returned
	 * untouched.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.auditfmmain, container, false);
		Bundle arguments = getArguments();
		if (arguments != null) {
			this.orderLoader = ApiFactory.getStrategy(getActivity(), ApiFactory.FORCE_NET);
			isDraft = arguments.getInt("isDraft");
			category = arguments.getInt("category");
			draftId = arguments.getInt("DraftID");
			orderInfoArg = arguments.getString("Orderinfo");
			bindViews(inflatedView);
			PermissionLoader permissionVerifier = new PermissionLoader(getActivity(), "ordergoods");
			permissionVerifier.setCallback(new PermissionLoader.PermissionCallback() {
				@Override
				public void onLoaded(Map<String, Boolean> permissions) {
					// Amount visibility starts from the first permission. For categories 0, 3, 5,
					// 8, 17 and 61 the second permission must also be true; for example, category
					// 8 with only the first permission ends with false, so asterisks are shown.
					boolean canView = permissions.get("查看金额权限").booleanValue();
					// For these categories amounts also require the cost permission
					if (category == 0 || category == 3 || category == 5 || category == 61
							|| category == 8 || category == 17) {
						canView = canView && permissions.get("查看成本权限").booleanValue();
					}
					AuditDetailFragment.this.canViewAmount = canView;
					// A record restored in onCreate is drawn directly, which skips the network
					// request.
					if (AuditDetailFragment.this.orderInfo == null) {
						AuditDetailFragment.this.loadOrderInfo();
					} else {
						AuditDetailFragment.this.showOrderInfo(AuditDetailFragment.this.orderInfo);
					}
				}
			});
		}
		return inflatedView;
	}

	/**
	 * The record is restored only when keywords were restored too, since showOrderInfo cannot read
	 * the map without them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			keywords = savedInstanceState.getStringArray("keyword");
			if (keywords != null) {
				Serializable serializable = savedInstanceState.getSerializable("info");
				if (serializable != null) {
					orderInfo = (Map<String, String>) serializable;
				}
			}
		}
	}
}
