/*
 * Lists member cards in one of two modes, chosen by the "ischoose" extra. In browse mode, started
 * from MemberShipSearch, it pages through results with request code 304, and tapping a card opens
 * MemberShipDetail. In choose mode it fetches one unpaged list with code 300 and lets the user
 * tick a single card; onRefresh then checks that card's status and returns it as the "membercard"
 * result. Cards flagged as password-protected go through verifyPassword first, which caches a
 * verified password in the card map. Permissions from the "ordergoods" set decide whether amounts
 * are shown and whether card details can be opened.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.data.DataLoader;
import app.data.JsonCallback;
import app.callback.MessageListener;
import app.order2.MemberCardDetailFragment;
import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableMap;
import app.util.PermissionLoader;
import app.util.PermissionLoader.PermissionCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberShipResult extends SearchListActivity{
	private String unit;
	private String cardNo;
	private String cardHost;
	private String telephone;
	private DataLoader requestHelper;
	private boolean isChoose;
	/**
	 * The card ticked in choose mode, compared by reference against adapter items; null when none
	 * is ticked.
	 */
	private Map<String, String> selectedCard;
	private SortableListAdapter<Map<String, String>> cardAdapter;
	/**
	 * Page number sent with the browse request. It starts at 1 and advances only after a page
	 * arrives from the network.
	 */
	private int pageIndex = 1;
	private boolean showAmount;
	/**
	 * Tells verifyPassword whether the next failure is the first one. The first failure opens the
	 * dialog without a toast; later failures also toast the server message. It is set back to true
	 * on success or on cancel.
	 */
	private boolean firstRequest = true;
	/**
	 * Text typed into the password dialog. It starts empty, so the first check for a card is sent
	 * with no password.
	 */
	private String password = "";
	private String orderDate;
	/**
	 * Set from the 过生日会员查询 permission. While it is false, list taps and chooseCard are refused
	 * with a toast.
	 */
	private boolean birthdayQueryAllowed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pullRefreshEnabled = false;
		searchEnabled = false;
		title= "会员卡列表";
		requestHelper = ApiFactory.getStrategy(this, 1);
		
		if (getIntent() != null) {
			unit = getIntent().getStringExtra("unit");
			cardNo = getIntent().getStringExtra("cardno");
			cardHost = getIntent().getStringExtra("cardhost");
			telephone = getIntent().getStringExtra("telphone");
			isChoose = getIntent().getBooleanExtra("ischoose", false);
			orderDate = getIntent().getStringExtra("orderdate");
			// The action button and paging are opposites: choose mode shows the confirm action and
			// loads a single list, while browse mode hides the action and pages.
			actionVisible = isChoose;
			loadMoreEnabled = !isChoose;
			if (isChoose) {
				actionIcon = R.drawable.editok;
			}
		}
		// Browse mode uses FORCE_NET, so every page goes to the network; choose mode uses strategy
		// 1.
		requestHelper = isChoose ? ApiFactory
				.getStrategy(this, 1) : ApiFactory.getStrategy(
				this, ApiFactory.FORCE_NET);
		// The first request is sent only after permissions load, so birthdayQueryAllowed is set
		// before any card is listed.
		new PermissionLoader(this, "ordergoods").setCallback(new PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> perms) {
				birthdayQueryAllowed = perms.get("过生日会员查询");
				setupListeners();
			}
		});
	}

	/**
	 * Resends the request with the current pageIndex. onListLoaded has already advanced it, so in
	 * browse mode this fetches the next page.
	 */
	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		setupListeners();
	}

	/**
	 * Called from a row's "查看详情" link in choose mode. It shows the card in a
	 * MemberCardDetailFragment dialog, after password verification when the card's 是否使用密码 flag is
	 * true.
	 */
	public void chooseCard (final Map<String, String> card) {
		if (!birthdayQueryAllowed) {
			DialogUtil.showToast(this, "未被授权执行该动作功能");
			return;
		}
		if (CommonUtil.isTrue(card.get("是否使用密码"))) {
			verifyPassword(card, new MessageListener() {
				@Override
				public void onMessage(String data, Exception exception) {
					showCardInfo(card);
				}
			});
		} else {
			showCardInfo(card);
		}
	}

	/**
	 * In choose mode, row taps do nothing here; selection is handled by each row's own listeners
	 * in bindViewHolder. Browse mode clears the typed password before verifying, so a password
	 * typed for another card is not sent.
	 */
	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		if (!birthdayQueryAllowed) {
			DialogUtil.showToast(this, "未被授权执行该动作功能");
			return;
		}
		final Map<String, String> item = cardAdapter.getItem(position);
		if (!isChoose && item != null) {
			if (CommonUtil.isTrue(item.get("是否使用密码"))) {
				password = "";
				verifyPassword(item, new MessageListener() {
					@Override
					public void onMessage(String data, Exception exception) {
						openDetail(item);
					}
				});
			} else {
				openDetail(item);
			}
		}
	}

	@Override
	protected void loadData() {
		// Rows reuse the product_detail layout, so each of its views is relabelled differently per
		// mode.
		cardAdapter = new SortableListAdapter<Map<String, String>>(this){
			@Override
			public int getLayoutId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, final int position) {
				final Map<String, String> item = getItem(position);
				if (item != null) {
					TextView productNameView = (TextView) holder.findView(R.id.product_name);
					TextView unitView = (TextView) holder.findView(R.id.unit);
					TextView orderTypeView = (TextView) holder.findView(R.id.ordertype);
					TextView specView = (TextView) holder.findView(R.id.spec);
					TextView typeView = (TextView) holder.findView(R.id.type);
					TextView numberView = (TextView) holder.findView(R.id.number);
					TextView priceView = (TextView) holder.findView(R.id.price);
					TextView totalMoneyView = (TextView) holder.findView(R.id.total_money);
					final RadioButton checkBox = (RadioButton) holder.findView(R.id.checkBox);
					LinearLayout background = (LinearLayout) holder.findView(R.id.background);

					// Choose mode reads fixed keys and takes the status from s_SybName. Browse
					// mode reads keys by position in the server's column list: index 10 is the
					// card number, 11 the name, and 4 to 6 are shown with their own column titles.
					if (isChoose) {
						productNameView.setText(BillUtils.concatSerializables("卡号:", item.get("卡号")));
						typeView.setText(BillUtils.concatSerializables("名称:", item.get("会员卡名称")));
						orderTypeView.setVisibility(View.VISIBLE);
						orderTypeView.setText(BillUtils.concatSerializables("持卡人:", item.get("持卡人")));
						checkBox.setVisibility(View.VISIBLE);
						unitView.setText(BillUtils.concatSerializables("卡类型:", item.get("卡类型")));
						specView.setText("查看详情");
						specView.setGravity(Gravity.END);
						specView.setTextColor(Color.BLUE);
						numberView.setText(BillUtils.concatSerializables("有效折扣:", item.get("通用折扣率")));
						priceView.setVisibility(View.GONE);
						String s = BillUtils.concatSerializables("状态:", item.get("s_SybName"));
						SpannableString sp = new SpannableString(s);
						// Any status other than 使用 is coloured red from the character after the
						// first colon to the end. For example, "状态:停用" colours only "停用".
						if (!"使用".equals(item.get("s_SybName"))) {
							sp.setSpan(new ForegroundColorSpan(Color.RED), s.indexOf(":")+1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						totalMoneyView.setText(sp);
						totalMoneyView.setGravity(Gravity.END);
						// The radio state is derived from selectedCard on every bind, and each
						// click redraws the list, so at most one row stays checked.
						checkBox.setChecked(selectedCard == getItem(position));
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (((RadioButton) v).isChecked()) {
									selectedCard = getItem(position);
								} else {
									selectedCard = null;
								}
								notifyDataSetChanged();
							}
						});
						specView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								chooseCard(getItem(position));
							}
						});
						background.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the row background toggles the radio and updates
								// selectedCard the same way a direct radio click does.
								checkBox.setChecked(!checkBox.isChecked());
								if (checkBox.isChecked()) {
									selectedCard = getItem(position);
								} else {
									selectedCard = null;
								}
								notifyDataSetChanged();
							}
						});
					} else {
						productNameView.setText(BillUtils.concatSerializables("卡号:", item.get(getColumns()[10])));
						unitView.setText(BillUtils.concatSerializables(getColumns()[4],":", item.get(getColumns()[4])));

						String s = BillUtils.concatSerializables("状态:", item.get("状态"));
						SpannableString sp = new SpannableString(s);
						if (!"使用".equals(item.get("状态"))) {
							sp.setSpan(new ForegroundColorSpan(Color.RED), s.indexOf(":")+1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						priceView.setText(sp);
						orderTypeView.setVisibility(View.VISIBLE);
						orderTypeView.setText(BillUtils.concatSerializables("名称:", item.get(getColumns()[11])));
						typeView.setText(BillUtils.concatSerializables(getColumns()[5],":", item.get(getColumns()[5])));
						specView.setText(BillUtils.concatSerializables(getColumns()[6],":", item.get(getColumns()[6])));
						numberView.setVisibility(View.GONE);
						totalMoneyView.setVisibility(View.GONE);
					}
				}
			}
		};
		// The permission result arrives asynchronously; the adapter receives the amount flag
		// through setEditable and is then redrawn.
		new PermissionLoader(this, "ordergoods").setCallback(new PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> perms) {
				showAmount = perms.get("查看金额权限");
				cardAdapter.setEditable(showAmount);
				cardAdapter.notifyDataSetChanged();
			}
		});
		listView.setAdapter(cardAdapter);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// With no card ticked, the screen closes without setting a result.
		if(selectedCard==null){
			finish();
		}else{
			Map<String, String> card = selectedCard;
			// The status starts from s_Syb and is forced to 4 when the expiry date is before the
			// order date. If either date fails to parse, the status is left unchanged. For
			// example, s_Syb 1 with an expiry before the order date becomes 4, so the expired
			// toast shows and nothing is returned.
			int status = CommonUtil.toIntOrZero(card.get("s_Syb"));
			try {
				Date expDate = BillUtils.dateFormat.parse(card.get("有效日期"));
				Date beforDate = BillUtils.dateFormat.parse(orderDate);
				if (expDate.compareTo(beforDate) < 0) {
					status = 4;
				}
			} catch (ParseException e) {
			}
			// For order type 4, a card that is over its count limit (-2) or amount limit (-3) is
			// still returned, after the password check if needed.
			if (getIntent().getIntExtra("ordertypeid", 1) == 4
					&& (status == -2 || status == -3)) {
				if (CommonUtil.isTrue(card.get("是否使用密码"))) {
					verifyPassword(selectedCard, new MessageListener() {
						@Override
						public void onMessage(String data, Exception exception) {
							returnSelectedCard(selectedCard);
						}
					});
				} else {
					returnSelectedCard(selectedCard);
				}
				return;
			}
			// Only status 1 returns the card; every other listed status shows a toast and keeps
			// the screen open.
			switch (status) {
			case -3:
				DialogUtil.showToast(this, "此会员卡超出金额消费限制");
				break;
			case -2:
				DialogUtil.showToast(this, "此会员卡超出次数消费限制");
				break;
			case -1:
				DialogUtil.showToast(this, "此卡已经作废");
				break;
			case 0:
				DialogUtil.showToast(this, "此为初始化卡片，未能使用");
				break;
			case 1:
				if (CommonUtil.isTrue(card.get("是否使用密码"))) {
					verifyPassword(selectedCard, new MessageListener() {
						@Override
						public void onMessage(String data, Exception exception) {
							returnSelectedCard(selectedCard);
						}
					});
				} else {
					returnSelectedCard(selectedCard);
				}
				break;
			case 2:
				DialogUtil.showToast(this, "此卡已经停用");
				break;
			case 3:
				DialogUtil.showToast(this, "此卡已经挂失");
				break;
			case 4:
				DialogUtil.showToast(this, "此会员卡过期，刷卡无效");
				break;
			case 5:
				DialogUtil.showToast(this, "此会员卡已失效");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemsLoaded(String[] columns) {
		// The adapter needs the column titles because browse rows index into them by position.
		super.onItemsLoaded(columns);
		cardAdapter.setColumns(columns);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean fromCache) {
		super.onListLoaded(data, columns, fromCache);
		// Only network pages advance pageIndex and are appended to the adapter; cached lists are
		// not added here.
		if (!fromCache) {
			pageIndex++;
			cardAdapter.addItems(data);
		}
	}

	/**
	 * Copies every map entry into a Bundle as a string and adds the amount permission under
	 * isShownPrice before showing the dialog fragment.
	 */
	private void showCardInfo(Map<String, String> item) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String,String> entry : item.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		bundle.putBoolean("isShownPrice", showAmount);
		MemberCardDetailFragment.newInstance(bundle).show(getSupportFragmentManager(), "vipcardinfo");
	}

	/**
	 * The ParcelableMap under "iteminfo" is the form MemberShipDetail reads back.
	 */
	private void openDetail (Map<String, String> item) {
		Intent intent = new Intent(this, MemberShipDetail.class);
		intent.putExtra("iteminfo", new ParcelableMap<String, String>(item));
		startActivity(intent);
	}

	/**
	 * On confirm, the typed text becomes password and verifyPassword runs again with the same
	 * listener, so a wrong entry leads back to this dialog through handleError. Cancel clears the
	 * password and resets firstRequest, ending the loop without calling the listener. The dialog
	 * is not cancelable, so the user must pick one of the two buttons.
	 */
	private void showPasswordDialog(final Map<String, String> card, final MessageListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MemberShipResult.this);
		final EditText input = new EditText(MemberShipResult.this);
		input.setPadding(14, 14, 14, 14);
		builder.setTitle("请输入此会员卡密码");
		builder.setView(input);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				password = input.getText().toString();
				verifyPassword(card, listener);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				password = "";
				firstRequest = true;
			}
		});
		builder.setCancelable(false);
		builder.show();
		// Focus and the keyboard are requested in a post to the input, so they run after the
		// dialog has been shown.
		input.post(new Runnable() {
			@Override
			public void run() {
				input.setFocusable(true);
				input.setFocusableInTouchMode(true);
				input.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.restartInput(input);
				inputManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	/**
	 * The card goes back to the caller under "membercard" with RESULT_OK, and this screen closes.
	 */
	private void returnSelectedCard(Map<String, String> card) {
		Intent intent = new Intent();
		intent.putExtra("membercard", new ParcelableMap<String, String>(card));
		MemberShipResult.this.setResult(RESULT_OK, intent);
		MemberShipResult.this.finish();
	}

	/**
	 * Builds the positional parameter list for the request, so the order matters. Choose mode
	 * sends: code 300, card number, holder, phone, order date, user id, order type (default 1).
	 * Browse mode sends: code 304, page, page size 20, unit, card number, holder, phone, user id.
	 * This activity is passed as the callback.
	 */
	private void setupListeners() {
		List<Object> params = new ArrayList<Object>();
		if (isChoose == true) {
			params.add(300);
			params.add(cardNo);
			params.add(cardHost);
			params.add(telephone);
			params.add(getIntent().getStringExtra("orderdate"));
			params.add(BaseApplication.getEffectiveUserId());
			params.add(getIntent().getIntExtra("ordertypeid", 1));
		} else {
			params.add(304);
			params.add(pageIndex);
			params.add(20);
			params.add(unit);
			params.add(cardNo);
			params.add(cardHost);
			params.add(telephone);
			params.add(BaseApplication.getEffectiveUserId());
		}
		requestHelper.load(this, params);
	}

	/**
	 * A card map that already holds a "password" entry counts as verified, and the listener fires
	 * at once. Otherwise the server is asked with the card's 密码 and 卡ID plus the typed password.
	 * On success == 1 the password is stored in the map, so later checks on the same map skip the
	 * request. Any other success value does nothing.
	 */
	private void verifyPassword(final Map<String, String> card, final MessageListener listener) {
		if (card.get("password") != null) {
			listener.onMessage(null, null);
		}else{
			JsonCallback jsonCallback = new JsonCallback() {
				@Override
				public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean fromCache) {}
				@Override
				public void handleError(String msg, Exception exception) {
					// The first failure comes from the probe sent before the user has typed
					// anything, so it gets no toast.
					if (firstRequest) {
						firstRequest = false;
					} else {
						DialogUtil.showToast(MemberShipResult.this, msg);
					}
					// Skips opening a dialog on an activity that is already finishing.
					if (!isFinishing()) {
						showPasswordDialog(card, listener);
					}
				}
				@Override
				public void onJsonLoaded(JSONObject object) {
					try {
						if (object.getInt("success") == 1) {
							card.put("password", password);
							firstRequest = true;
							listener.onMessage(null, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						dismissLoading();
						DialogUtil.showToast(MemberShipResult.this, "JSON数据解析失败！");
					}
				}
			};
			requestHelper.load(jsonCallback, "password", card.get("密码"), password, card.get("卡ID"));
		}
	}
}
