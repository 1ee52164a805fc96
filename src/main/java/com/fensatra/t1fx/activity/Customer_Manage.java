/*
 * Lists the business partners visible to the current user, either as a browsable list that opens a
 * detail screen or, when started with "Custchoice", as a picker that returns the tapped row to its
 * caller. The fields pageIndex, keyword, custType, filterType and selectedId hold the query state.
 * setupListeners turns that state into a request through httpTask, and the results come back
 * through onListLoaded and onItemsLoaded. Search, drawer menu selection and returning results all
 * reset or rewind this state and then call setupListeners again. Each row offers SMS, dialing
 * through a shared popup, and plain-text sharing.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.t1fx.R;

import app.billing.BillingUtilsKt;

import app.data.DataCallback;

import app.report.SortableListAdapter;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 往来单位管理界面
 */
public class Customer_Manage extends SearchListActivity {

    /**
     * One-based page number for the next appended page; onListLoaded advances it only after an
     * append, never after a prepend.
     */
    private int pageIndex = 1;
    /**
     * Category chosen in the drawer menu; 0 is also the id given to the synthetic "全部" entry, so
     * picking that entry requests it as the filter.
     */
    private int selectedId = 0;
    private String keyword = "";
    private int pageSize = 20;
    private int custType = 0;
    private int filterType = 0;
    /**
     * Every path in this class that touches it assigns 1.
     */
    private int refreshFlag = 1;
    private boolean choiceMode;
    private SortableListAdapter<Map<String, String>> adapter;
    private Map<String, Boolean> permissions = new HashMap<>();
    /**
     * Recreated in onResume and shared by every row's dial button.
     */
    private DateFilterPopup phonePopup;

    /** 按当前条件和页码请求往来单位列表 */
    private void setupListeners() {
        // The values go into the list in a fixed order, so reordering or dropping one changes what
        // the request carries. The list is built fresh on each call and reads the current field
        // values at that moment. The choice branch sends eleven values and the normal branch six.
        List<Object> params = new ArrayList<>();
        if (choiceMode) {
            params.add(61); //选择客户
            params.add(keyword);
            params.add(custType);
            params.add(filterType);
            params.add(selectedId);
            params.add(refreshFlag);
            params.add(BaseApplication.getEffectiveUserId());
            params.add(pageSize);
            params.add(pageIndex);
            // Defaults to 1 when the caller sets no "includestop" extra.
            params.add(getIntent().getIntExtra("includestop", 1));
            params.add(0);
        } else {
            params.add(10); //获取客户
            params.add(pageSize); //每页条数
            params.add(pageIndex); //第几页
            params.add(selectedId);
            params.add(keyword); //关键字
            params.add(BaseApplication.getEffectiveUserId()); //当前用户
        }
        // This activity is the callback, so the response arrives in onListLoaded or onItemsLoaded,
        // and failures go to handleError, showError or showToast.
        httpTask.load(this, params);
    }

    @Override
    protected void onRefresh2() {
        super.onRefresh2();
        setupListeners();
    }

    /** 当该Activity接收返回结果时 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A child screen that reports RESULT_OK, such as the detail or add screen, makes the
            // list reload its first page so changes appear.
            onLoadMore();
        }

    }

    /** 启动时操作 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        drawerEnabled = true;
        title = getIntent().getStringExtra("title");
        actionIcon = R.drawable.main_new;
        // The permission map is swapped in whenever the loader calls back, so onRefresh may run
        // before it arrives and then falls back to its own server check.
        new PermissionLoader(this, "model").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                Customer_Manage.this.permissions = permissions;
			}
        });
        choiceMode = getIntent().getBooleanExtra("Custchoice", false);
        loadMoreEnabled = true;
        // Pull-to-refresh is turned off while picking, so only load-more and the drawer can reload
        // in that mode.
        pullRefreshEnabled = !choiceMode;
        custType = getIntent().getIntExtra("custtype", 0);
        // Choice mode and browse mode use different request strategies; handleError can later
        // replace this one with the offline strategy.
        httpTask = ApiFactory.getStrategy(this, choiceMode ? 0 : 3);
        setSearchHint("输入往来单位名称/编码查询");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new popup is inflated on every resume, so the row listeners always reach the current
        // instance through the field.
        phonePopup = DateFilterPopup.newInstance();
        phonePopup.inflateLayout(Customer_Manage.this, R.layout.poptelphone);
    }

    @Override
    protected void onMenuItemSelected(int position) {
        super.onMenuItemSelected(position);
        Map<String, String> item = menuAdapter.getItem(position);
        if (item != null) {
            // Selecting a category starts a fresh query: first page, no keyword and no filter
            // type, with the adapter emptied before the request.
            pageIndex = 1;
            refreshFlag = 1;
            filterType = 0;
            keyword = "";
            if (choiceMode) {
                // toIntOrZero turns a missing or non-numeric id into 0, which matches the "全部"
                // entry.
                selectedId = CommonUtil.toIntOrZero(item.get("往来单位ID"));
            } else {
                selectedId = CommonUtil.toIntOrZero(item.get(menuAdapter.getColumns()[0]));
            }
            adapter.setUniqueOnly(false);
            adapter.clearItems();
            setupListeners();
        }
    }

    @Override
    protected void onDrawerOpened() {
        super.onDrawerOpened();
        // The menu is fetched only once, the first time the drawer opens while it is empty; later
        // openings reuse what is loaded.
        if (menuAdapter.getCount() == 0) {
            DataCallback callback = new DataCallback() {
                @Override
                public void handleError(String errorMessage, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    DialogUtil.showToast(Customer_Manage.this, errorMessage);
                }

                @Override
                public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean hasMore) {
                    menuAdapter.setColumns(columns);
                    // A "全部" row is put first, with id 0 in the first column and in the fifth
                    // column in choice mode, so the user can clear the category filter.
                    Map<String, String> item = new HashMap<String, String>();
					item.put(columns[0], Integer.toString(0));
					if (choiceMode) {
						item.put(columns[4], Integer.toString(0));
					}
					item.put(columns[1], "全部");
					menuAdapter.addItem(item);

                    // Server rows are added only when hasMore is false; otherwise the menu holds
                    // just the "全部" entry.
                    if (!hasMore) {
						menuAdapter.addItems(items);
					}
                }
            };
            List<Object> params = new ArrayList<Object>();
            // Same request layout as the choice branch of setupListeners, but with an empty
            // keyword, filter value 2 and page 0.
            if (choiceMode) {
                params.add(61); //选择客户
				params.add("");
				params.add(custType);//往来单位种类
				params.add(2);
				params.add(selectedId);
				params.add(0);
				params.add(BaseApplication.getEffectiveUserId());

				params.add(pageSize);//每页条数
				params.add(0);
				params.add(getIntent().getIntExtra("includestop", 1));
                params.add(0);
			} else {
                params.add(77);
				params.add(20);
				params.add(0);
				params.add(BaseApplication.getEffectiveUserId());
			}
            // This private callback receives the result, so the drawer data never goes through the
            // activity's onListLoaded.
            httpTask.load(callback, params);
		}
	}

    /** 列表点击事件 */
    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        refreshFlag = 1;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        Map<String, String> item = adapter.getItem(position);
        if (item != null) {
            // Every column of the row is copied into the bundle as a string extra. The column
            // names go along under "keyword" so the receiver can read the values by name.
            BillingUtilsKt.putStrings(bundle, item);
            intent.putExtra("keyword", adapter.getColumns());
            intent.putExtras(bundle);
            if (choiceMode) {
                // The picker returns result code 1, not RESULT_OK, so callers must check for 1.
                setResult(1, intent);
                finish();
            } else {
                intent.setClass(Customer_Manage.this, CustomerDetail.class);
                // Request code 0; a RESULT_OK reply comes back through onActivityResult and
                // reloads the list.
                startActivityForResult(intent, 0);
            }
        }
    }

    /** 当加载错误时的操作 */
    @Override
    public void showToast(String error) {
        super.showToast(error);
        refreshFlag = 1;
        // The toast appears only when the list is empty, so a failed load-more on a filled list
        // shows just the footer text.
        if (adapter.getCount() <= 0) {
			DialogUtil.showToast(Customer_Manage.this, error);
        }
        listView.setFootText("下面已经没有了");
    }

    /** 从第一页重新加载数据，之后恢复当前页码 */
    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Load-more here refetches page 1 in unique mode, and onListLoaded prepends the rows
        // instead of appending them. pageIndex can be restored at once because setupListeners has
        // already copied the value 1 into the request list.
        int index = pageIndex;
        adapter.setUniqueOnly(true);
        pageIndex = 1;
        this.setupListeners();
        pageIndex = index;
    }

    /** 绑定数据 */
    @Override
    protected void loadData() {
        // Column positions differ by mode. In choice mode, indices 1, 2, 3, 6 and 7 are name,
        // contact, phone, type and mobile. In browse mode, indices 2, 3, 4, 5 and 6 are name,
        // type, contact, phone and mobile. The columns come from onItemsLoaded, so rows bind only
        // after they are set.
        adapter = new SortableListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.custer_item;
            }

            @Override
            public void bindViewHolder(SortableListAdapter<Map<String, String>>.ViewHolder holder1, int position) {
                final Map<String, String> row = getItem(position);
                if (row == null) return;
                TextView name = (TextView) holder1.findView(R.id.comp);
                TextView contact = (TextView) holder1.findView(R.id.name);
                TextView tel = (TextView) holder1.findView(R.id.tel);
                TextView phone = (TextView) holder1.findView(R.id.phone);
                TextView sms = (TextView) holder1.findView(R.id.mms);
                // The view variable names do not match their ids: "address" is the dial button
                // (R.id.tell), and "type" shows the address (R.id.address).
                TextView address = (TextView) holder1.findView(R.id.tell);
                TextView type = (TextView) holder1.findView(R.id.address);
                TextView share = (TextView) holder1.findView(R.id.share);
                TextView itemname = (TextView) holder1.findView(R.id.type);
                if (choiceMode) { //选择客户
                    name.setText(row.get(getColumns()[1]));
                    // Each line is built by buildRequestUrl from a label and the row value, for
                    // example "地址:" and the contact address.
                    type.setText(BillUtils.buildRequestUrl(new String[]{"地址:", row.get("联系人地址")}));
                    itemname.setText(BillUtils.buildRequestUrl(new String[]{"类型:", row.get(getColumns()[6])}));
                    contact.setText(BillUtils.buildRequestUrl(new String[]{"联系人:", row.get(getColumns()[2])}));
                    phone.setText(BillUtils.buildRequestUrl(new String[]{"电话:", row.get(getColumns()[3])}));
                    tel.setText(BillUtils.buildRequestUrl(new String[]{"手机:", row.get(getColumns()[7])}));
                    sms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The landline is texted only when the mobile value fails
                            // isPhoneNumber and the landline passes; every other case uses the
                            // mobile value. A landline field is cut at the first full-width comma
                            // and a mobile field at the first ASCII comma. For example, a mobile
                            // value of "111,222" produces "smsto:111".
                            if (!CommonUtil.isPhoneNumber(row.get(getColumns()[7])) && CommonUtil.isPhoneNumber(row.get(getColumns()[3]))) {
                                //座机
                                intent.setData(Uri.parse(BillUtils.buildRequestUrl(new String[]{"smsto:", row.get(getColumns()[3]).contains("，") ? row.get(getColumns()[3]).split("，")[0] : row.get(getColumns()[3])})));
                            } else {//手机
                                intent.setData(Uri.parse(BillUtils.buildRequestUrl(new String[]{"smsto:", row.get(getColumns()[7]).contains(",") ? row.get(getColumns()[7]).split(",")[0] : row.get(getColumns()[7])})));
                            }
                            Intent dialIntent = Intent.createChooser(intent, "请选择");
                            if (dialIntent != null) {
                                startActivity(dialIntent);
                            }
                        }
                    });
                    address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The shared popup's listener is replaced on each tap, so the popup
                            // always dials numbers from the row tapped last. The phone row uses
                            // the landline column and the tel row uses the mobile column, each
                            // trimmed to its first number as in the SMS handler.
                            phonePopup.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (v.getId() == R.id.phone_layout) {
                                        Intent dialIntent = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl(new String[]{"tel:", row.get(getColumns()[3]).contains("，") ? row.get(getColumns()[3]).split("，")[0] : row.get(getColumns()[3])}))), "请选择");
                                        if (dialIntent != null) {
                                            startActivity(dialIntent);
                                        }
                                    } else if (v.getId() == R.id.tel_layout) {
                                        Intent dialIntent = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl(new String[]{"tel:", row.get(getColumns()[7]).contains(",") ? row.get(getColumns()[7]).split(",")[0] : row.get(getColumns()[7])}))), "请选择");
                                        if (dialIntent != null) {
                                            startActivity(dialIntent);
                                        }
                                    }
                                    // The popup is dismissed after any click inside it, including
                                    // clicks on neither number row.
                                    phonePopup.dismiss();
                                }
                            });
                            phonePopup.showAsDropdown(address);
                        }
                    });
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            intent.putExtra(
                                    "android.intent.extra.TEXT",
                                    BillUtils.buildRequestUrl(new String[]{"名称：", row.get("名称"), "\n姓名：", row.get(getColumns()[2]), "\n电话：", row.get(getColumns()[3]), "\n手机：", row.get("手机号码")}));
                            intent.setType("text/plain");
                            Intent mailIntent = Intent.createChooser(intent, "请选择");
                            if (mailIntent != null) {
                                startActivity(mailIntent);
                            }
                        }
                    });
                } else {
                    name.setText(row.get(getColumns()[2]));
                    type.setText(BillUtils.buildRequestUrl(new String[]{"地址:", row.get("地址")}));
                    itemname.setText(BillUtils.buildRequestUrl(new String[]{"类型:", row.get(getColumns()[3])}));
                    contact.setText(BillUtils.buildRequestUrl(new String[]{"联系人:", row.get(getColumns()[4])}));
                    // In browse mode the labels come from the column names themselves, so renaming
                    // a server column changes the text shown.
                    phone.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[5], ":", row.get(getColumns()[5])}));
                    tel.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[6], ":", row.get(getColumns()[6])}));
                    sms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // This is the browse-mode version of the SMS rule, with the landline
                            // in column 5 and the mobile in column 6.
                            if (!CommonUtil.isPhoneNumber(row.get(getColumns()[6])) && CommonUtil.isPhoneNumber(row.get(getColumns()[5]))) {
                                //座机
                                intent.setData(Uri.parse(BillUtils.buildRequestUrl(new String[]{"smsto:", row.get(getColumns()[5]).contains("，") ? row.get(getColumns()[5]).split("，")[0] : row.get(getColumns()[5])})));
                            } else {//手机
                                intent.setData(Uri.parse(BillUtils.buildRequestUrl(new String[]{"smsto:", row.get(getColumns()[6]).contains(",") ? row.get(getColumns()[6]).split(",")[0] : row.get(getColumns()[6])})));
                            }
                            Intent dialIntent = Intent.createChooser(intent, "请选择");
                            if (dialIntent != null) {
                                startActivity(dialIntent);
                            }
                        }
                    });
                    address.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same dialing flow as choice mode, using columns 5 and 6.
                            phonePopup.setClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (v.getId() == R.id.phone_layout) {
                                        Intent dialIntent = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl(new String[]{"tel:", row.get(getColumns()[5]).contains("，") ? row.get(getColumns()[5]).split("，")[0] : row.get(getColumns()[5])}))), "请选择");
                                        if (dialIntent != null) {
                                            startActivity(dialIntent);
                                        }
                                    } else if (v.getId() == R.id.tel_layout) {
                                        Intent dialIntent = Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(BillUtils.buildRequestUrl(new String[]{"tel:", row.get(getColumns()[6]).contains(",") ? row.get(getColumns()[6]).split(",")[0] : row.get(getColumns()[6])}))), "请选择");
                                        if (dialIntent != null) {
                                            startActivity(dialIntent);
                                        }
                                    }
                                    phonePopup.dismiss();
                                }
                            });
                            phonePopup.showAsDropdown(address);
                        }
                    });
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            intent.putExtra(
                                    "android.intent.extra.TEXT",
                                    BillUtils.buildRequestUrl(new String[]{"名称：", row.get("名称"), "\n姓名：", row.get(getColumns()[4]), "\n电话：", row.get(getColumns()[5]), "\n手机：", row.get("手机")}));
                            intent.setType("text/plain");
                            Intent mailIntent = Intent.createChooser(intent, "请选择");
                            if (mailIntent != null) {
                                startActivity(mailIntent);
                            }
                        }
                    });
                }
            }
        };
        // The adapter must be attached before the first request so onListLoaded and onItemsLoaded
        // can fill it.
        listView.setAdapter(adapter);
        setupListeners();
    }

    /** 新增图标被点击时：检查编辑权限后打开新增往来单位界面 */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        // A cached answer skips the server check. An answer of false shows the refusal without
        // asking the server again.
        if (permissions.containsKey("往来单位编辑")) {
            if (permissions.get("往来单位编辑")) {
                Intent intent = new Intent(Customer_Manage.this, AddnewCustomer.class);
                intent.putExtra("isaddnew", true);
                intent.putExtra("title", "新增往来单位");
                startActivityForResult(intent, 0);
            } else {
				DialogUtil.showToast(Customer_Manage.this, "未被授权执行该动作功能");
            }
        } else {
            DataCallback callback = new DataCallback() {
                @Override
                public void handleError(String errorMessage, Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    DialogUtil.showToast(Customer_Manage.this, errorMessage);
                }

                @Override
                public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean hasMore) {
                    if (!hasMore) {
						// The first returned row's "权限" field decides the result. Only "1" and any
						// unlisted value are cached; "-1" and "-2" are not, so the next tap asks
						// again.
						String result = items.get(0).get("权限");
                        if ("1".equals(result)) {
							permissions.put("往来单位编辑", true);
                            Intent intent = new Intent(Customer_Manage.this, AddnewCustomer.class);
                            intent.putExtra("isaddnew", true);
                            intent.putExtra("title", "新增往来单位");
                            startActivityForResult(intent, 0);
                        } else if ("-1".equals(result)) {
							Toast.makeText(Customer_Manage.this, "明细权限项参数不正确", 0).show();
                        } else if ("-2".equals(result)) {
							Toast.makeText(Customer_Manage.this, "基本信息类型参数不正确", 0).show();
                        } else {
							permissions.put("往来单位编辑", false);
                            Toast.makeText(Customer_Manage.this, "你没有权限执行该动作", 0).show();
                        }
                    }
                }
            };
            // The answer arrives in the local callback above, not in the activity's onListLoaded.
            httpTask.load(callback, 83, BaseApplication.getEffectiveUserId(), "往来单位", 2);
        }
    }

    @Override
    protected void onSearchClick() {
        super.onSearchClick();
        // A search restarts at page 1 with the typed keyword but keeps the drawer's selectedId and
        // filterType.
        pageIndex = 1;
        adapter.setUniqueOnly(false);
        adapter.clearItems();
        keyword = searchInput.getText().toString();
        setupListeners();
    }

    @Override
    public void showError(String error) {
        super.showError(error);
        refreshFlag = 1;
    }

    @Override
    public void handleError(String error, Exception e) {
        super.handleError(error, e);
        // The offline prompt appears only when offline mode is on and the failure is an
        // IOException.
        if (BaseApplication.isOfflineMode() && e instanceof IOException) {
            DialogUtil.showConfirm(Customer_Manage.this, "网络连接出现故障,是否使用离线数据", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting switches httpTask to the offline strategy for the rest of this
                    // activity's life and repeats the current request.
                    httpTask = ApiFactory.getStrategy(Customer_Manage.this, 2);
                    setupListeners();
                }
            });
        }
    }

    @Override
    public void onListLoaded(List<Map<String, String>> items, String[] columns, boolean hasMore) {
        super.onListLoaded(items, columns, hasMore);
        // The id key tells the adapter which column identifies a row, presumably for the duplicate
        // check when rows are prepended.
        adapter.setIdKey(columns[0]);
        if (!hasMore) {
            // The rows are applied only when hasMore is false. In unique mode, which onLoadMore
            // sets, they are prepended and the page number stays; otherwise they are appended and
            // pageIndex moves to the next page.
            if (adapter.isUniqueOnly()) {
                listView.setRefreshTime(new Date());
				if (choiceMode) {
					// Choice-mode rows are keyed by column 4, the same column the "全部" menu entry
					// fills.
					adapter.setIdKey(columns[4]);
				} else {
					adapter.setIdKey(columns[0]);
				}
                adapter.prependItems(items);
			} else {
                pageIndex++;
                adapter.addItems(items);
            }
        }
        refreshFlag = 1;
        // Unique mode lasts for a single response, so the next search or category change appends
        // normally.
        adapter.setUniqueOnly(false);
    }

    @Override
    public void onItemsLoaded(String[] columns) {
        super.onItemsLoaded(columns);
        // The row binder reads every label and value by position from these columns, so they must
        // arrive before or with the rows.
        adapter.setColumns(columns);
    }

}
