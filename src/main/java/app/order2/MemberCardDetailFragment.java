/*
 * Shows one member card in a dialog, built entirely from the argument Bundle. newInstance attaches
 * the arguments. onCreateView sets the title and inflates the layout, and onViewCreated fills each
 * labelled field by passing a label and a value to BillUtils.buildRequestUrl. Stored balance and
 * total spending appear only when "isShownPrice" is true; otherwise they show "***". The confirm
 * button closes the dialog.
 */
package app.order2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;

import com.fensatra.t1fx.R;

public class MemberCardDetailFragment extends DialogFragment {
    /**
     * Use this to create the dialog: onViewCreated reads getArguments() without a null check, so
     * args must not be null.
     */
    public static DialogFragment newInstance(Bundle args) {
        DialogFragment fragment = new MemberCardDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null only when the fragment is shown as a dialog, so it must not be
        // embedded as a plain fragment.
        this.getDialog().setTitle("详情");
        return inflater.inflate(R.layout.membercarddetail, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        // A missing flag counts as false, so the amounts stay hidden unless the caller allows
        // them.
        boolean showPrice = args.getBoolean("isShownPrice", false);
        TextView cardNoView = (TextView) view.findViewById(R.id.cardno);
        TextView cardTypeView = (TextView) view.findViewById(R.id.cardtype);
        TextView cardHostView = (TextView) view.findViewById(R.id.cardhost);
        TextView sexView = (TextView) view.findViewById(R.id.sex);
        TextView birthdayView = (TextView) view.findViewById(R.id.birthday);
        TextView phoneView = (TextView) view.findViewById(R.id.telphone);
        TextView issuingDateView = (TextView) view.findViewById(R.id.issuingdate);
        TextView validDateView = (TextView) view.findViewById(R.id.validdate);
        TextView balanceView = (TextView) view.findViewById(R.id.balance);
        TextView pointsView = (TextView) view.findViewById(R.id.points);
        TextView spentMoneyView = (TextView) view.findViewById(R.id.spentmoney);
        // Each Chinese key is both the Bundle key and the text of the label.
        cardNoView.setText(BillUtils.buildRequestUrl(new String[]{"卡号:", args.getString("卡号")}));
        cardTypeView.setText(BillUtils.buildRequestUrl(new String[]{"卡类型:", args.getString("卡类型")}));
        sexView.setText(BillUtils.buildRequestUrl(new String[]{"性别:", args.getString("性别")}));
        cardHostView.setText(BillUtils.buildRequestUrl(new String[]{"持卡人:", args.getString("持卡人")}));
        phoneView.setText(BillUtils.buildRequestUrl(new String[]{"持卡人手机:", args.getString("持卡人手机")}));
        birthdayView.setText(BillUtils.buildRequestUrl(new String[]{"生日:", args.getString("生日")}));
        issuingDateView.setText(BillUtils.buildRequestUrl(new String[]{"发卡日期:", args.getString("发卡日期")}));
        validDateView.setText(BillUtils.buildRequestUrl(new String[]{"有效日期:", args.getString("有效日期")}));
        // This uses args.get rather than getString, so the value may be stored as any type and is
        // left to CommonUtil.formatDecimal to format.
        balanceView.setText(BillUtils.buildRequestUrl(new String[]{"储值余额", showPrice ? CommonUtil.formatDecimal(args.get("储值余额")) : "***"}));
        pointsView.setText(BillUtils.buildRequestUrl(new String[]{"有效积分:", args.getString("有效积分")}));
        // This is masked with the same flag as the balance.
        spentMoneyView.setText(BillUtils.buildRequestUrl(new String[]{"累计消费金额:", showPrice ? CommonUtil.formatDecimal(args.get("累计消费金额")) : "***"}));
        ((Button) view.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberCardDetailFragment.this.dismiss();
            }
        });
    }
}
