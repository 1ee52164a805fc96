/*
 * Shows a form for creating or editing a trading-unit record and submits it as one positional list
 * through a DataLoader obtained from ApiFactory. onCreate finds the views first; setupAdapters
 * then fills the spinners and, when the "isaddnew" extra is false, pre-fills the fields from the
 * intent extras, using entries of the keyword array as keys. The type spinner decides which of the
 * in-store and out-store price groups are visible. The category is picked in EDchoiceActivility
 * and comes back with result code 77. onRefresh validates the input, builds the list and sends it;
 * a reply containing "成功" ends the screen with result -1.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.CommonUtil;
import app.util.PinyinConverter;
import app.data.DataCallback;
import app.data.DataLoader;

/**
 * 新增往来单位
 *
 */
public class AddnewCustomer extends BaseScanActivity implements View.OnClickListener {
    private EditText nameEdit, custNoEdit, contactEdit, telEdit, addressEdit, inStorePriceEdit, outStorePriceEdit, telPhoneEdit, shTelEdit, goodsContactEdit, goodsTelEdit, postcodeEdit, goodsAddressEdit;
    private Spinner typeSpinner, priceRateSpinner, outPriceRateSpinner;
    private TextView outStorePriceLabel, categoryText, label15, label5, label6;
    private Bundle extras;
    private Button moreInfoButton;
    /**
     * Starts true; setupAdapters clears it in edit mode. That changes the sent record id to the
     * stored one and the result toast prefix to 编辑.
     */
    private boolean isAddNew = true;
    private DataLoader submitter;
    private LinearLayout expandLayout;
    private ArrayAdapter<String> adapter_potype1;
    /**
     * Set only in edit mode. onRefresh reads keyword[0] only when isAddNew is false.
     */
    private String[] keyword;
    private String potype;
    /**
     * priceorall holds priceRateSpinner's position and priceratein holds outPriceRateSpinner's.
     * Both start at 0 and are turned into codes by toDbCode on submit. categoryid comes from the
     * extras or from the picker result.
     */
    private int priceratein, priceorall, categoryid;

    // 将下拉框的索引转换为数据库中的比率代码：11、12、13 分别对应 21、24、25

    private int toDbCode(int value) {
        // Indices up to 10 pass through unchanged, so 5 stays 5. Any other index above 10, such as
        // 14, gives 0.
        int result = 0;
        if (value > 10) {
            if (value == 11) result = 21;
            else if (value == 12) result = 24;
            else if (value == 13) result = 25;
        } else
            result = value;
        return result;
    }

    private void setupAdapters() {
        adapter_potype1 = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.customer_type));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.price_rate));
        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.price_rate));
        typeSpinner.setAdapter(adapter_potype1);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // potype keeps the chosen label text itself, and onRefresh sends that text as the
                // type. Position 0 hides the in-store group and shows the out-store one, position
                // 1 does the reverse, and any later position shows both. Edit mode selects 1 for
                // 供应商 and 2 for a type containing 两者.
                potype = adapter_potype1.getItem(position);
                if (position == 0) {
                    setFieldVisibility(View.GONE, View.VISIBLE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    setFieldVisibility(View.VISIBLE, View.GONE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.GONE);
                } else {
                    setFieldVisibility(View.VISIBLE, View.VISIBLE);
                    expandLayout.findViewById(R.id.goodsaddres).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
        priceRateSpinner.setAdapter(adapter);
        outPriceRateSpinner.setAdapter(adapter3);
        priceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                priceorall = arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
        outPriceRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                priceratein = arg2;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
        moreInfoButton.setOnClickListener(this);
        // A missing extra reads as false, so the screen opens in edit mode unless the caller
        // passes isaddnew as true. Name and code are read under 名称 and 编码; every other field is
        // read under the key at a fixed index of keyword.
        if (!getIntent().getBooleanExtra("isaddnew", false)) {
            isAddNew = false;
            keyword = extras.getStringArray("keyword");
            nameEdit.setText(extras.getString("名称"));
            custNoEdit.setText(extras.getString("编码"));
            categoryText.setText(extras.getString(keyword[17]));
            contactEdit.setText(extras.getString(keyword[4]));
            telEdit.setText(extras.getString(keyword[5]));
            addressEdit.setText(extras.getString(keyword[7]));
            goodsAddressEdit.setText(extras
                    .getString(keyword[12]));
            postcodeEdit
                    .setText(extras.getString(keyword[15]));
            goodsContactEdit.setText(extras
                    .getString(keyword[11]));
            goodsTelEdit.setText(extras
                    .getString(keyword[13]));
            telPhoneEdit.setText(extras
                    .getString(keyword[6]));
            shTelEdit.setText(extras.getString(keyword[14]));
            // categoryid is filled only when the stored value is not an empty string; otherwise it
            // stays 0.
            if (!"".equals(extras
                    .getString(keyword[16])) && !isAddNew)
                categoryid = CommonUtil.toIntOrZero(extras
                        .getString(keyword[16]));
            // Stored rate codes are turned back into spinner positions with toUiIndex, so a stored
            // 24 selects position 12. Suppliers fill only the in-store price, 两者 fills both
            // prices, and anything else fills only the out-store price.
            if ("供应商"
                    .equals(extras.getString(keyword[3]))) {
                typeSpinner.setSelection(1);
                int value = CommonUtil.toIntOrZero(extras.getString(keyword[20]));
                inStorePriceEdit.setText(extras
                        .getString(keyword[22]));
                priceRateSpinner.setSelection(toUiIndex(value));
            } else if (String.valueOf(extras.getString(keyword[3]))
                    .contains("两者")) {
                typeSpinner.setSelection(2);
                outStorePriceEdit.setText(extras.getString(keyword[23]));
                int value1 = CommonUtil.toIntOrZero(extras.getString(keyword[21]));
                outPriceRateSpinner.setSelection(toUiIndex(value1));
                inStorePriceEdit.setText(extras.getString(keyword[22]));
                int value = CommonUtil.toIntOrZero(extras.getString(keyword[20]));
                priceRateSpinner.setSelection(toUiIndex(value));
            } else {
                outStorePriceEdit.setText(extras.getString(keyword[23]));
                int value1 = CommonUtil.toIntOrZero(extras.getString(keyword[21]));
                outPriceRateSpinner.setSelection(toUiIndex(value1));
            }
        } else {
            // Only new records get the category picker; in edit mode the category text stays as
            // loaded.
            categoryText.setOnClickListener(this);
        }
    }

    // 从数据库中读取到客户端的索引的转化
    private int toUiIndex(int value) {
        // Reverses toDbCode for 21, 24 and 25. Values up to 10 are kept, and any other value above
        // 10, such as 22, gives 0.
        int result = 0;
        if (value > 10) {
            if (value == 21) {
                result = 11;
            } else if (value == 24) {
                result = 12;
            } else if (value == 25) {
                result = 13;
            }
        } else
            result = value;
        return result;
    }

    private void initViews() {
       outStorePriceLabel = (TextView) findView(R.id.outstorepricetext);
        label6 = (TextView) findView(R.id.textView6);
        label5= (TextView) findView(R.id.textView5);
        label15 = (TextView) findView(R.id.textView15);
        nameEdit = (EditText) findView(R.id.custname);
        custNoEdit = (EditText) findView(R.id.custno);
        contactEdit = (EditText) findView(R.id.contact);
        telEdit = (EditText) findView(R.id.tel);
        addressEdit = (EditText) findView(R.id.address);
        typeSpinner = (Spinner) findView(R.id.type);
        categoryText = (TextView) findView(R.id.category);
        priceRateSpinner = (Spinner) findView(R.id.pricerate);
        inStorePriceEdit = (EditText) findView(R.id.instoreprice);
        outStorePriceEdit = (EditText) findView(R.id.outstoreprice);
        telPhoneEdit = (EditText) findView(R.id.telphone);
        shTelEdit = (EditText) findView(R.id.shtel);
        moreInfoButton = (Button) findView(R.id.moreinfo);
        goodsContactEdit = (EditText) findView(R.id.goodscontact);
        goodsTelEdit = (EditText) findView(R.id.goodstel);
        postcodeEdit = (EditText) findView(R.id.postcode);
        goodsAddressEdit = (EditText) findView(R.id.goodsaddress);
        outPriceRateSpinner = (Spinner) findView(R.id.outpricerate);
        expandLayout = (LinearLayout) findView(R.id.expandlayout);
        // extras is read here so that setupAdapters, which runs after initViews, can use it.
        extras = getIntent().getExtras();
        // post defers the call until after layout, when the spinner's height is known. Before
        // layout, getHeight returns 0.
        categoryText.post(new Runnable() {

            @Override
            public void run() {
                categoryText.setHeight(typeSpinner.getHeight());

            }
        });
        inStorePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus, an empty value or one above 10000 is replaced by
                // 10000: "12000" becomes "10000", and so does "". A field that never gained focus
                // can still be empty at submit, and onRefresh sends 100 in that case.
                if (!hasFocus
                        && (inStorePriceEdit.getText().toString().isEmpty() || CommonUtil
                        .toBigDecimal(inStorePriceEdit.getText().toString())
                        .doubleValue() > 10000.0)) {
                    inStorePriceEdit.setText("10000");
                }
            }
        });
        outStorePriceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus
                        && (outStorePriceEdit.getText().toString().isEmpty() || CommonUtil
                        .toBigDecimal(outStorePriceEdit.getText().toString())
                        .doubleValue() > 10000.0)) {
                    outStorePriceEdit.setText("10000");
                }
            }
        });
        // The default "" means a missing 类型 extra leaves the view's visibility as it is.
        if(extras.getString("类型","").contains("客户")){
            findView(R.id.goodsaddres).setVisibility(View.VISIBLE);
        }
    }

    /**
     * index1 applies to the in-store price group and index2 to the out-store group; both are View
     * visibility constants.
     */
    private void setFieldVisibility(int index1, int index2) {
        outStorePriceEdit.setVisibility(index2);
        outStorePriceLabel.setVisibility(index2);
        label15.setVisibility(index2);
        outPriceRateSpinner.setVisibility(index2);
        inStorePriceEdit.setVisibility(index1);
        label6.setVisibility(index1);
        label5.setVisibility(index1);
        priceRateSpinner.setVisibility(index1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 77, the same value sent as callno, is handled. Any other result leaves
        // the category and categoryid unchanged.
        if (resultCode == 77) {
            categoryText.setText(data.getStringExtra("名称"));
            categoryid = CommonUtil.toIntOrZero(data.getStringExtra("往来单位ID"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category:// 往来单位分类
                Intent newAct = new Intent(this,
                        EDchoiceActivility.class);
                newAct.putExtra("title", "往来单位分类列表");
                newAct.putExtra("callno", 77);
                startActivityForResult(newAct, 0);
                break;
            case R.id.moreinfo:// 展开往来单位其它信息
                 {
                     // expandLayout starts detached. Each click either removes it or re-inserts it
                     // at index 2 of the button's parent, and the label switches between 显示更多 and
                     // 收起. The detached views keep their text, so values typed there survive
                     // collapsing.
                     if (expandLayout.getParent() != null) {
                        ((ViewGroup) expandLayout.getParent()).removeView(expandLayout);
                        moreInfoButton.setText("显示更多");
                     } else {
                        ((ViewGroup) moreInfoButton.getParent()).addView(expandLayout, 2);
                        moreInfoButton.setText("收起");
                     }
                 }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionIcon = R.drawable.editok;
        filterVisible = false;
        title = getIntent().getStringExtra("title");
        titleClickable = false;
        actionVisible = true;
        submitter = ApiFactory.getStrategy(this, 1);

        // initViews must come first because setupAdapters uses its views and extras. expandLayout
        // is removed last so the form starts collapsed; the listeners keep a reference to it and
        // can still reach its children.
        initViews();
        setupAdapters();
        ((ViewGroup) expandLayout.getParent()).removeView(expandLayout);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.addnewcustomer);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onRefresh() {
        // Code and name are trimmed; the other fields are sent as typed.
        String bMNO = custNoEdit.getText().toString().trim();
        String pOSNAme = nameEdit.getText().toString().trim();
        String pOContact = contactEdit.getText().toString();
        String phone = telEdit.getText().toString();
        String address = addressEdit.getText().toString();

        // Checks run in order: name, then category, then the delivery address. The first failure
        // shows a toast and nothing is sent.
        if (TextUtils.isEmpty(pOSNAme)) {
            DialogUtil.showToast(this, "名称不能为空！");
        } else if (TextUtils.isEmpty(categoryText.getText().toString())) {
            DialogUtil.showToast(this, "请先选择所属分类！");
        } else
            // 填写了收货人、收货电话或邮编时必须填写收货地址
            if (!BillUtils.isEmptyValue(goodsAddressEdit.getText().toString())
                    || (!(!BillUtils.isEmptyValue(goodsTelEdit.getText().toString())
                    || !BillUtils.isEmptyValue(postcodeEdit.getText().toString()) || !BillUtils.isEmptyValue(goodsContactEdit
                    .getText().toString())))) {

                // The values carry no keys, so their order of addition is all that identifies each
                // one to the loader. Reordering or inserting shifts every later value.
                List<Object> list = new ArrayList<>();// 需要插入的数据
                list.add(73);
                list.add(bMNO);
                list.add(pOSNAme);
                list.add(potype);
                list.add(categoryid);
                list.add(toDbCode(priceorall));
                //入库比率不能超过10000
                if (CommonUtil.toIntOrZero(inStorePriceEdit.getText().toString()) > 10000) {
                    DialogUtil.showToast(this, "入库比率不能超过10000");
                } else {
                    //入库比率为空，默认100
                    if (!TextUtils.isEmpty(inStorePriceEdit.getText().toString())) {
                        list.add(CommonUtil.toBigDecimal(inStorePriceEdit.getText().toString()));
                    } else {
                        list.add(100);
                    }
                    list.add(toDbCode(priceratein));
                    //出库比率不能超过10000
                    if (CommonUtil.toIntOrZero(outStorePriceEdit.getText().toString()) > 10000) {
                        DialogUtil.showToast(this, "出库比率不能超过10000");
                    } else {
                        //出库比率为空，默认100
                        if (!TextUtils.isEmpty(outStorePriceEdit.getText().toString())) {
                            list.add(CommonUtil.toBigDecimal(outStorePriceEdit.getText().toString()));
                        } else {
                            list.add(100);
                        }
                        list.add(pOContact);
                        list.add(phone);
                        list.add(address);
                        list.add(goodsAddressEdit.getText().toString());
                        list.add(postcodeEdit.getText().toString());
                        list.add(goodsContactEdit.getText().toString());
                        list.add(goodsTelEdit.getText().toString());
                        // New records send -1 as the id; edits send the stored id read under
                        // keyword[0].
                        list.add(isAddNew ? -1 : CommonUtil.toIntOrZero(extras
                                .getString(keyword[0])));
                        list.add(telPhoneEdit.getText().toString());
                        list.add(shTelEdit.getText().toString());
                        // The name is uppercased with Locale.CHINA, passed through
                        // PinyinConverter, and added as the last value.
                        list.add(new PinyinConverter(this).convert(nameEdit.getText().toString().toUpperCase(Locale.CHINA)));
                        DataCallback o = new DataCallback() {
                            @Override
                            public void handleError(String error, Exception e) {
                                // Any exception is printed, and the error text is shown as a
                                // toast.
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                DialogUtil.showToast(AddnewCustomer.this, error);
                            }

                            @Override
                            public void onListLoaded(List<Map<String, String>> data, String[] keys, boolean hasMoreData) {
                                // Only a final page is acted on. Its first row's message under
                                // keys[1] is shown with a 添加 or 编辑 prefix. Only a message
                                // containing 成功 closes the screen with -1 (RESULT_OK); any other
                                // reply keeps the form open for correction.
                                if (!hasMoreData) {
                                    Map<String, String> singleData = data.get(0);
                                    DialogUtil.showToast(
                                            AddnewCustomer.this,
                                            (isAddNew ? "添加" : "编辑") + singleData.get(keys[1]));
                                    if (singleData.get(keys[1]).contains("成功")) {
                                        Intent intent = new Intent();
                                        setResult(-1, intent);
                                        finish();
                                    }
                                }
                            }
                        };

                        submitter.load(o, list);
                    }
                }
            } else {
                DialogUtil.showToast(this, "请先填写送/收货地址！");
            }
    }
}
