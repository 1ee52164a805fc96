/*
 * Edits and checks the server address and keeps a history of addresses that worked. Pressing save
 * sends a "checkadd" request for the host and port. A success reply in onJsonLoaded stores the
 * address as "neturladd" and updates the base URL, then adds the address once to the history and
 * writes the history as a JSON array under "neturladdlist". It then clears cached permissions and
 * restarts at Login. The history is read back into serverAdapter in onCreate and shown in a
 * drop-down popup, where a tap fills the fields and a delete rewrites the stored list.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connectset extends BaseScanActivity implements View.OnClickListener {
	private SortableListAdapter<String> serverAdapter;
	/**
	 * Filled from the stored JSON in onCreate, or set to an empty array if nothing could be read.
	 * The list actually shown and saved lives in serverAdapter.
	 */
	private JSONArray savedServers;
	private EditText addressInput, portInput;
	// 服务器列表悬浮框
	private PopupWindow serversPopup;
	private ListView serverListView;
	private LinearLayout dropdownAnchor;

	private void showDropdown() {
		if (serversPopup == null) {
			// Built lazily on the first tap and then reused, so its width is that of the anchor at
			// that first showing. The background is set so that outside touches can dismiss it.
			serversPopup = new PopupWindow(serverListView, dropdownAnchor.getWidth(), LayoutParams.WRAP_CONTENT, true);
			serversPopup.setBackgroundDrawable(new BitmapDrawable());
			serversPopup.setFocusable(false);
			serversPopup.setOutsideTouchable(true);
		}
		serversPopup.update();
		serversPopup.showAsDropDown(dropdownAnchor);
	}

	private void fillFields(String value) {
		// An empty value leaves both fields as they are. "host:8080" fills "host" and "8080",
		// while a value with no colon, such as "host", fills port 32021.
		if (!BillUtils.isEmptyValue(value)) {
			String[] netaddtemp = value.split(":");// 网络设置地址
			addressInput.setText(netaddtemp[0]);
			if (netaddtemp.length > 1) {
				portInput.setText(netaddtemp[1]);
			} else {
				portInput.setText("32021");
			}
		}
	}

	private void saveServers() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// The whole adapter list is written each time, so both removals and additions are kept as
		// one JSON array of strings.
		editor.putString("neturladdlist", new JSONArray(serverAdapter.getItems()).toString());
		editor.apply();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.droplist:
			showDropdown();
			break;
		case R.id.saveadd:
			// Only the upper bound of 65535 is checked here. An empty address ends the action
			// without a request.
			if (CommonUtil.toIntOrZero(portInput.getText().toString()) > 65535) {
				DialogUtil.showToast(this, "端口号超出范围1000-65535！");
				break;
			}
			if (addressInput.length() == 0) break;
			showBlockingLoading();
			// An empty port field falls back to 32021, the same default used by fillFields and
			// onJsonLoaded.
			String url = BillUtils.buildRequestUrl(addressInput.getText().toString(), ":", TextUtils.isEmpty(portInput.getText().toString()) ? "32021" : portInput.getText().toString());
			httpTask.load(Connectset.this, new Object[] { "checkadd", url });
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterVisible = false;
		titleClickable = false;
		actionVisible = false;
		title = "服务器设置";
		addressInput = (EditText) findView(R.id.address);
		portInput = (EditText) findView(R.id.portnum);
		dropdownAnchor = (LinearLayout) findView(R.id.droplist);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		fillFields(settings.getString("neturladd", ""));
		String servers = settings.getString("neturladdlist", "");
		serverAdapter = new SortableListAdapter<String>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.serversadditem;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, final int position) {
				TextView address = (TextView) holder.findView(R.id.address);
				ImageView delete = (ImageView) holder.findView(R.id.delbtn);
				LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);
				address.setText(getItem(position));
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectServer(position);
					}
				});
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeAt(position);
						saveServers();
						// Deleting the last entry closes the popup, since it would otherwise be
						// left empty.
						if (getCount() == 0) serversPopup.dismiss();
					}
				});
			}
		};
		// Unreadable stored JSON is only logged, and the drop-down then starts empty.
		if (!TextUtils.isEmpty(servers))
			try {
				savedServers = new JSONArray(servers);
				if (savedServers.length() > 0) {
					for (int i = 0; i < savedServers.length(); i++)
						serverAdapter.addItem(savedServers.getString(i));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		if (savedServers == null) savedServers = new JSONArray();
		serverListView = new ListView(this);
		serverListView.setAdapter(serverAdapter);

		dropdownAnchor.setOnClickListener(this);
		findView(R.id.saveadd).setOnClickListener(this);
		serverListView.setBackgroundResource(R.drawable.lineboxnofocus);
	}

	public void selectServer(int position) {
		fillFields(serverAdapter.getItem(position));
		if (serversPopup.isShowing()) serversPopup.dismiss();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.connectset);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public void showError(String string) {
		dismissLoading();
		DialogUtil.showToast(this, "连接服务器失败，请检查你的服务器和网络设置");
	}

	@Override
	public void onJsonLoaded(JSONObject result) {
		super.onJsonLoaded(result);
		try {
			// The host and port are read from the fields again, not from the request, so both
			// should stay unchanged while the check runs.
			if (1 == result.getInt("success")) {
				String value = BillUtils.buildRequestUrl(addressInput.getText().toString(), ":", TextUtils.isEmpty(portInput.getText().toString()) ? "32021" : portInput.getText().toString());
				PrefUtils.putDefaultValue(this, "neturladd", value);
				if (!BaseApplication.isOfflineMode()) BaseApplication.setBaseUrl(value);
				if (serverAdapter != null) {
					// uniqueOnly is on only for this one addItem, so an address already in the
					// history is not added twice.
					serverAdapter.setUniqueOnly(true);
					serverAdapter.addItem(value);
					serverAdapter.setUniqueOnly(false);
					saveServers();
				}
				dismissLoading();
				DialogUtil.showToast(this, "已成功设置服务器地址");
				// Cached permissions are cleared and Login is opened with "reset" set, so the next
				// session does not reuse permissions loaded from the old server.
				PermissionLoader.clearCache();
				Intent intent = new Intent(this, Login.class);
				intent.putExtra("reset", true);
				startActivity(intent);
				finish();
			} else {
				dismissLoading();
				// A reply whose "success" is not 1, or one that is missing that field, leads to
				// the same server-unavailable toast.
				DialogUtil.showToast(this, "服务器不可用,请检查服务器地址！");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dismissLoading();
			DialogUtil.showToast(this, "服务器不可用,请检查服务器地址！");
		}
	}
}
