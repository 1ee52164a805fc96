package com.fensatra.t1fx.activity;

import android.os.Bundle;

/**
 * Receivables daily list for one date (Daily_Report's receivables tab): Daily_pay_List for the
 * customers, with request 24 (the list code after the receivables top-ten 23, as 27 follows 26)
 * and the adapter's receivable layout (category 6).
 */
public class Daily_Income extends Daily_pay_List {
	{
		listCode = 24;
		category = 6;
		partnerCaption = "客户名或编码";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "应收日报列表";
		helpText = "";
	}
}
