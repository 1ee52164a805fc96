/*
 * Prepares and validates payment data before submission. It first copies the rows of list12 whose
 * ListID is not negative into list1. For order type 102 only, it then requires positive staffid2
 * and departid2, a non-empty accountList2 and a non-empty list12. When that order is also being
 * submitted, it rejects the first row whose 单价 is zero or below.
 */
package app.billing;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.order.OrderData;
import app.util.CommonUtil;
import kotlin.jvm.internal.Intrinsics;

public final class FeeAccountValidator extends OrderForm {
    public FeeAccountValidator(Bundle bundle) {
        super(bundle);
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
    }

    @Override
    public void check() {
        OrderData orderData = getPayments();
        Iterable items = getPayments().getList12();
        Collection filtered = new ArrayList();
        for (Object element : items) {
            Map it = (Map) element;
            // Rows with ListID -1 are dropped, while rows with 0 or 3 are kept; the checks further
            // down still read the unfiltered list12.
            if (CommonUtil.toIntOrZero(it.get("ListID")) >= 0) {
                filtered.add(element);
            }
        }
        // list1 is replaced even when a later check throws, because this copy runs before any
        // validation.
        List list = kotlin.collections.CollectionsKt.toMutableList((Collection) (List) filtered);
        orderData.setList1(list);
        if (getPayments().getOrdertypeid2() == 102) {
            if (getPayments().getStaffid2() <= 0) {
                throw new IllegalArgumentException("请录入经手人信息");
            }
            if (getPayments().getDepartid2() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }
            if (getPayments().getAccountList2().isEmpty()) {
                throw new IllegalArgumentException("请录入付款账户信息");
            }
            if (getPayments().getList12().isEmpty()) {
                throw new IllegalArgumentException("请选择账户科目信息");
            }
        }
        if (getPayments().getOrdertypeid2() == 102 && getPayments().getSubmit2()) {
            Map zeroPriced = null;
            for (Object element : getPayments().getList12()) {
                Map it2 = (Map) element;
                // Only the first row with a price of 0 or less is reported, and the message quotes
                // that row's 名称.
                if (CommonUtil.toBigDecimal(it2.get("单价")).compareTo(BigDecimal.ZERO) <= 0) {
                    zeroPriced = it2;
                    break;
                }
            }
            if (zeroPriced != null) {
                throw new IllegalArgumentException("费用科目\"" + ((String) zeroPriced.get("名称")) + "\"金额不能为0或空");
            }
        }
    }
}
