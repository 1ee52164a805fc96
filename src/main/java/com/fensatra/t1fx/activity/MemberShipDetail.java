/*
 * Shows one member card's details read-only. onCreate binds ten text views, then waits for the
 * "ordergoods" permission set to load before filling them. The card arrives as a ParcelableMap
 * extra named "iteminfo", which MemberShipResult.openDetail puts there. Each view shows a fixed
 * label joined with one map value. The stored balance and total spend are formatted as decimals
 * only when the amount-view permission is granted; otherwise they show "***".
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.ParcelableMap;
import app.util.PermissionLoader;
import app.util.PermissionLoader.PermissionCallback;

public class MemberShipDetail extends BaseScanActivity{
	TextView cardNoView;//会员卡卡号
	TextView cardNameView;//会员卡名称
	TextView cardTypeView;//会员卡类型
	TextView timeView;//有效期
	TextView cardHostView;//持卡人
	TextView discountView;//有效折扣
	TextView pointView;//有效积分
	TextView cardMoneyView;//储值余额
	TextView shopTimeView;//累计消费次数
	TextView shopMoneyView;//累计消费金额

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionVisible = false;
		titleClickable = false;
		title= "会员卡详情";
		cardNoView = (TextView)findView(R.id.cardno);
		cardNameView = (TextView)findView(R.id.cardtypeid);
		cardTypeView=(TextView)findView(R.id.cardtype);
		timeView=(TextView)findView(R.id.time);
		cardHostView=(TextView)findView(R.id.cardhost);
		discountView=(TextView)findView(R.id.discount);
		pointView=(TextView)findView(R.id.point);
		cardMoneyView=(TextView)findView(R.id.cardmoney);
		shopTimeView=(TextView)findView(R.id.shoptime);
		shopMoneyView=(TextView)findView(R.id.shopmoney);
		
		// Filling waits for the permission callback because two fields depend on it. If the
		// "iteminfo" extra is missing or not a ParcelableMap, the views keep whatever the layout
		// gave them.
		new PermissionLoader(this, "ordergoods").setCallback(new PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> perms) {
				Parcelable iteminfo = getIntent().getParcelableExtra("iteminfo");
				if (iteminfo instanceof ParcelableMap) {
					Map<String, String> itemInfo = ((ParcelableMap) iteminfo).getMap();
					cardNoView.setText(BillUtils.concatSerializables("会员卡卡号:", itemInfo.get("卡号")));
					cardNameView.setText(BillUtils.concatSerializables("会员卡名称:", itemInfo.get("名称")));
					cardTypeView.setText(BillUtils.concatSerializables("会员卡类型:", itemInfo.get("会员卡类型")));
					timeView.setText(BillUtils.concatSerializables("有效期:", itemInfo.get("有效期")));
					cardHostView.setText(BillUtils.concatSerializables("持卡人:", itemInfo.get("持卡人")));
					discountView.setText(BillUtils.concatSerializables("有效折扣:", itemInfo.get("有效折扣")));
					pointView.setText(BillUtils.concatSerializables("有效积分:", itemInfo.get("有效积分")));
					// Both money fields read the same permission flag. The consumption count below
					// them is always shown unmasked.
					cardMoneyView.setText(BillUtils.concatSerializables("储值余额:", perms.get("查看金额权限") 
							? CommonUtil.formatDecimal(itemInfo.get("储值余额")) : "***"));
					shopTimeView.setText(BillUtils.concatSerializables("累计消费次数:", itemInfo.get("累计消费次数")));
					shopMoneyView.setText(BillUtils.concatSerializables("累计消费金额:", perms.get("查看金额权限") 
							? CommonUtil.formatDecimal(itemInfo.get("累计消费金额")) : "***"));
				}
			}
		});
	}
	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_membership_detail);
	}

	@Override
	protected void initToolbar() {
		// The toolbar comes from this screen's own layout, so it has to be looked up after
		// setContentView has run in setLayout.
		toolbar = (Toolbar) findView(R.id.toolbar);
		setToolbar(toolbar);
	}

}
