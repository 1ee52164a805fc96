package app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.CommonAuditList;
import com.fensatra.t1fx.activity.NewMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order2.AuditFragment;
import app.order2.BulkInspectionFragment;
import app.order2.InspectionSearchFragment;
import app.order2.OrderSearchFragment;
import app.order2.OrderSearchFragment2;
import app.order2.OrderQueryFragment;
import app.order2.OrderTrackFragment;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

/**
 * One tile of the main-screen grids (home, bill queries, reports, audits, module picker), or the
 * title row of a group of tiles. A tile belongs to one of five groups (its type, an index into
 * typeNames): 0 new documents (all_orders), 1 bill queries (orders_serach), 2 reports
 * (report_order), 3 alarms (warn_item), 4 audits (audit_list). Title rows have type -1.
 * Tapping a tile calls open(), which starts the screen the tile names.
 */
public class ReportItem implements Parcelable {
    /** Group titles, indexed by type. */
    public static final String[] typeNames = {"新建单据", "业务查询", "统计报表", "预警信息", "单据审核"};

    private final int type;
    private final int iconRes;
    private final String title;
    /** The catalog the tile comes from (e.g. all warn_item names); its index picks the icon. */
    private final List<String> names;
    private boolean checked;
    /** Title rows: number of tiles in the group, and how many of them are checked. */
    private int count, checkedCount;
    private ReportItem parent;
    private CheckBox checkBox;

    /** A title row (type -1) or a tile with a fixed icon resource (iconRes, -1 for none). */
    public ReportItem(int type, int iconRes, String title) {
        this(type, iconRes, title, null);
    }

    /** A tile of group type. */
    public ReportItem(int type, String title) {
        this(type, -1, title, null);
    }

    /** A tile of group type that is one of the names of a catalog (warn_item, audit_list, ...). */
    public ReportItem(List<String> names, int type, String title) {
        this(type, -1, title, names);
    }

    private ReportItem(int type, int iconRes, String title, List<String> names) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.names = names == null ? new ArrayList<String>() : new ArrayList<>(names);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHeader() {
        return type == -1;
    }

    public int getCount() {
        return count;
    }

    /** Title rows: the number of tiles that follow in the group. */
    public void setCount(int count) {
        this.count = count;
    }

    public ReportItem getParent() {
        return parent;
    }

    /** Sets the title row of this tile's group; returns this tile. */
    public ReportItem setParent(ReportItem parent) {
        this.parent = parent;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Checks or unchecks the tile, updates the check box it is bound to, and keeps its title row
     * checked exactly while every tile of the group is.
     */
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            if (parent != null) {
                parent.checkedCount += checked ? 1 : -1;
                parent.checked = parent.count > 0 && parent.checkedCount >= parent.count;
                parent.updateCheckBox();
            }
        }
        updateCheckBox();
    }

    /** Shows this item's checked state in checkBox, and later changes too while it stays bound. */
    public void bindCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
        checkBox.setTag(this);
        checkBox.setChecked(checked);
    }

    private void updateCheckBox() {
        if (checkBox != null && checkBox.getTag() == this) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * Icon of the tile: the fixed icon if one was given; alarms use the raw resource "warn" plus
     * their index in warn_item; document types use their audit icon (CommonUtil.getAuditTypeMap);
     * 0 when there is none.
     */
    public int getIconRes(Context context) {
        if (iconRes > 0) {
            return iconRes;
        }
        String name = null;
        if (type == 3 && names.indexOf(title) >= 0) {
            name = BillUtils.buildRequestUrl("warn", names.indexOf(title));
        } else if (CommonUtil.getAuditTypeMap().containsKey(title)) {
            name = CommonUtil.getAuditTypeMap().get(title);
        }
        return name == null ? 0 : context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Opens the screen of this tile from fragment. permissions are the module permissions
     * ("model", keyed by module code such as "dd", "yw", "kc"); a module marked false is refused.
     */
    public void open(Fragment fragment, Map<String, Boolean> permissions) {
        Activity activity = fragment.getActivity();
        if (activity == null || isHeader()) {
            return;
        }
        String code = BillUtils.getOrderTypeNames().get(title);
        if (code == null) {
            // The modules kh and sp of CommonUtil.getActivityMap(), as NewMainActivity.openModule names them.
            code = "往来单位".equals(title) ? "kh" : "商品信息".equals(title) ? "sp" : null;
        }
        Integer orderType = BillUtils.getOrderTypeCodes().get(title);
        if (permissions != null && code != null && permissions.containsKey(code)
                && !CommonUtil.isTrue(permissions.get(code))) {
            DialogUtil.showToast(activity, "你未被授权查看该板块");
            return;
        }
        Intent intent = new Intent();
        switch (type) {
            case 0:
                if (orderType == null) {
                    break;
                }
                // Orders need the order module, other documents the business module.
                String module = BillUtils.isOrderCode(orderType) ? "dd" : "yw";
                if (permissions != null && !CommonUtil.isTrue(permissions.get(module))) {
                    DialogUtil.showToast(activity, "未被授权执行该动作功能");
                } else {
                    PermissionLoader.openOrderAdd(activity, orderType, title, null);
                }
                return;
            case 1:
                intent.setClass(activity, BaseFragmentActivity.class);
                intent.putExtra("name", title);
                intent.putExtra("id", orderType == null ? 0 : orderType);
                intent.putExtra("inspector", title.contains("验货"));
                String className;
                if ("分量验货单".equals(title)) {
                    className = BulkInspectionFragment.class.getCanonicalName();
                } else if (title.contains("跟踪")) {
                    intent.putExtra("id", 6);
                    className = OrderTrackFragment.class.getCanonicalName();
                } else if (title.contains("执行")) {
                    intent.putExtra("id", 6);
                    className = OrderSearchFragment.class.getCanonicalName();
                } else if (title.contains("验货")) {
                    className = InspectionSearchFragment.class.getCanonicalName();
                } else if (title.contains("订单")) {
                    className = AuditFragment.class.getCanonicalName();
                } else if (orderType != null && orderType == 1002) {
                    className = OrderQueryFragment.class.getCanonicalName();
                } else {
                    className = OrderSearchFragment2.class.getCanonicalName();
                }
                intent.putExtra("className", className);
                fragment.startActivity(intent);
                return;
            case 4:
                intent.setClass(activity, CommonAuditList.class);
                intent.putExtra("title", title);
                intent.putExtra("type", orderType == null ? 0 : orderType);
                // The audit page reloads its counts when the list returns RESULT_OK.
                fragment.startActivityForResult(intent, 0);
                return;
            default:
                break;
        }
        if ("kh".equals(code) || "sp".equals(code)) {
            // The server's view right of the module is asked before its list opens.
            ((NewMainActivity) activity).openModule(title, 1);
            return;
        }
        // Reports and alarms: the activity map knows them by name (alarms) or by module code.
        Class<? extends Activity> target = CommonUtil.getActivityMap().get(title);
        if (target == null && code != null) {
            target = CommonUtil.getActivityMap().get(code);
        }
        if (target == null) {
            DialogUtil.showToast(activity, "暂不支持该功能");
            return;
        }
        intent.setClass(activity, target);
        intent.putExtra("title", title);
        if ("进货订单报警".equals(title)) {
            intent.putExtra("type", 5);
            intent.putExtra("isorder", 2);
            intent.putExtra("callno", 5);
        } else if ("销售订单报警".equals(title)) {
            intent.putExtra("type", 6);
            intent.putExtra("isorder", 2);
            intent.putExtra("callno", 6);
        }
        fragment.startActivity(intent);
    }

    /** Tiles are equal when they have the same group and title. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportItem)) {
            return false;
        }
        ReportItem other = (ReportItem) o;
        return type == other.type && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        return 31 * type + (title == null ? 0 : title.hashCode());
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(iconRes);
        dest.writeString(title);
        dest.writeStringList(names);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(count);
    }

    public static final Creator<ReportItem> CREATOR = new Creator<ReportItem>() {
        @Override
        public ReportItem createFromParcel(Parcel source) {
            int type = source.readInt();
            int iconRes = source.readInt();
            String title = source.readString();
            List<String> names = new ArrayList<>();
            source.readStringList(names);
            ReportItem item = new ReportItem(type, iconRes, title, names);
            item.checked = source.readInt() == 1;
            item.count = source.readInt();
            return item;
        }

        @Override
        public ReportItem[] newArray(int size) {
            return new ReportItem[size];
        }
    };
}
