/*
 * Submits a batch of order rows one at a time and reports the totals through ReportCallback. Only
 * rows whose "choice" value is true are sent. promptSubmitType picks the submit type and resets
 * the counters, then starts submitNext. submitNext finds the next chosen row from currentIndex,
 * loads its saved bundle from OrderDbHelper and passes it to the uploader's restoreState. The
 * result listener set in the constructor updates that row and the counters, moves currentIndex
 * past it and calls submitNext again, until no chosen row is left. submitAll skips the uploader:
 * it records every chosen row through OrderDbHelper at once. setOrders must run before either
 * path.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.fensatra.t1fx.activity.BaseApplication;

import app.billing.OrderDbHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class OrderSubmitter2 {
    private final OrderDbHelper client;
    private final ReportCallback reportCallback;
    private final Context context;
    private final OrderSubmitter uploader;
    /**
     * Index into orders of the row that the uploader's next result belongs to; it returns to 0
     * when a batch finishes.
     */
    private int currentIndex;
    /**
     * Becomes the "submit" flag of each bundle: 0 gives false and any other value gives true. It
     * is taken from the dialog index, or set to 1 for type code 1002.
     */
    private int submitType;
    private int successCount;
    private int failCount;
    /**
     * Starts empty, so submitNext on a fresh instance finds no row and at once reports (false, 0,
     * 0).
     */
    private List<? extends Map<String, String>> orders = kotlin.collections.CollectionsKt.emptyList();

    public OrderSubmitter2(Context context, ReportCallback reportCallback) {
        this.context = context;
        this.reportCallback = reportCallback;

        uploader = new OrderSubmitter(this.context);
        client = new OrderDbHelper(this.context, BaseApplication.getFileDir());

        uploader.setDirectSubmit(true);
        uploader.setResultListener(new OrderSubmitter.ResultCallback() {
            @Override
            public void onResult(boolean succeed, String message, int key, String update, boolean restoreActivity, String backup) {
                // This relies on submitNext having set currentIndex to the row it loaded before
                // calling restoreState, so the result is applied to that same row.
                final Map<String, String> map = getOrders().get(getCurrentIndex());
                String orderNo = map.get("单据编号");

                if (succeed) {
                    setSuccessCount(getSuccessCount() + 1);
                    // A successful row keeps its platform number ("" when none came back). Its
                    // choice is set to "0", so a later pass starting from index 0 skips it.
                    map.put("success", "1");
                    map.put("平台编号", update != null ? update : "");

                    map.put("choice", "0");
                    client.submitOrder(Integer.toString(key), map.get("单据ID"), false, update, backup);

                    String format = String.format("单据:%s%s\n", orderNo, message);
                    DialogUtil.showToast(getContext(), format);
                } else {
                    setFailCount(getFailCount() + 1);

                    int c = getFailCount();
                    // A positive key means the order reached the server but failed to post, so its
                    // status is queried; zero or a negative key means the upload itself failed.
                    if (key > 0) {
                        final String misc = String.format("%s:因%s过账失败\n", orderNo, message);
                        DialogUtil.showToast(getContext(), misc);
                        getUploader().queryBillStatus(key);
                    } else {
                        String failMsg = String.format("%s上传失败:%s\n", orderNo, message);
                        DialogUtil.showToast(getContext(), failMsg);
                    }
                }

                // A failed row keeps choice true, so without this step submitNext would pick the
                // same row again and resubmit it without end.
                setCurrentIndex(getCurrentIndex() + 1);
                submitNext();
            }
        });
    }

    public final Context getContext() {
        return this.context;
    }

    public final OrderSubmitter getUploader() {
        return this.uploader;
    }

    public final int getSuccessCount() {
        return this.successCount;
    }

    public final void setSuccessCount(int p) {
        this.successCount = p;
    }

    public final int getFailCount() {
        return this.failCount;
    }

    public final void setFailCount(int p) {
        this.failCount = p;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final void setCurrentIndex(int p) {
        this.currentIndex = p;
    }

    public final void setSubmitType(int p) {
        this.submitType = p;
    }

    public final List<Map<String, String>> getOrders() {
        return (List<Map<String, String>>) this.orders;
    }

    public final void setOrders(List<? extends Map<String, String>> p) {
        this.orders = p;
    }

    public final OrderDbHelper getClient() {
        return this.client;
    }

    public final void submitNext() {
        // 取下一个choice=1的行
        Bundle bundle = null;
        int j = -1;
        // getLastIndex is size minus one, so for an empty list it is -1 and the loop below does
        // not run.
        int last = kotlin.collections.CollectionsKt.getLastIndex(this.orders);
        for (int i = this.currentIndex; i <= last; i++) {
            if (CommonUtil.isTrue(this.orders.get(i).get("choice"))) {
                j = i;
                break;
            }
        }
        if (j >= 0) {
            bundle = this.client.loadOrder(this.orders.get(j).get("单据ID"));
            // Only when "list1" holds a ParcelableList is the "submit" flag added. Example:
            // submitType 1 gives true, and 0 gives false.
            Parcelable from = bundle.getParcelable("list1");
            // The bundle is submitted either way, so its outcome belongs to row j.
            this.currentIndex = j;

            if (from instanceof ParcelableList) {
                bundle.putBoolean("submit", this.submitType != 0);
            }
        }

        // bundle stays null only when no chosen row remains at or after currentIndex. All batch
        // state is then reset, so the next prompt starts from row 0 with zero counts.
        if (bundle == null) {
            // 上传列表已结束
            reportCallback.onSubmitFinished(false, successCount, failCount);
            successCount = 0;
            failCount = 0;
            currentIndex = 0;
            submitType = 0;
        } else {
            uploader.restoreState(bundle);
        }
    }

    /**
     * Each chosen row is recorded with an empty key and the flag true, and the result is reported
     * as (true, count, 0). It does not change currentIndex, the counters or any row's choice.
     */
    public final void submitAll() {
        Iterable rows = (Iterable) orders;
        Collection collection2 = (Collection) (new ArrayList());

        for (Object p: rows) {
            final Object element = p;
            Map map = (Map) element;
            if (CommonUtil.isTrue(map.get("choice"))) {
                collection2.add(element);
            }
        }

        int count = 0;
        Iterator iterator = ((Iterable) ((List) collection2)).iterator();

        while (iterator.hasNext()) {
            count += 1;
            Map m = (Map) iterator.next();

            client.submitOrder("", (String) m.get("单据ID"), true, "", "");
        }

        reportCallback.onSubmitFinished(true, count, 0);
    }

    /**
     * The type code comes from the first row only, so orders must hold at least one row. A type
     * missing from the code map counts as 0 and leads to the dialog.
     */
    public final void promptSubmitType() {
        final class SubmitAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            SubmitAction() {
                super(0);
            }

            /**
             * Clears the batch counters and puts the uploader in mode 3 before the first
             * submitNext, so results from an earlier batch do not carry over.
             */
            public final void reset() {
                OrderSubmitter2.this.setCurrentIndex(0);
                OrderSubmitter2.this.setSuccessCount(0);
                OrderSubmitter2.this.setFailCount(0);
                OrderSubmitter2.this.getUploader().setSubmitMode(3);
                OrderSubmitter2.this.submitNext();
            }

            @Override
            public Object invoke() {
                this.reset();
                return kotlin.Unit.INSTANCE;
            }
        };

        final kotlin.jvm.functions.Function0 action = new SubmitAction();
        Map codes = BillUtils.getOrderTypeCodes();
        Integer code = (Integer) codes.get(orders.get(0).get("单据类型"));
        int scope = code != null ? code : 0;
        final String[] options = new String[]{"草稿", "过账单"};

        if (scope == 1002) {
            setSubmitType(1);
            action.invoke();
        } else {
            String[] strArray;

            // strArray refers to the same array as options, so this changes the second label that
            // the dialog shows.
            if (BillUtils.isOrderCode(scope)) {
                strArray = options;
                String fix = "保存订单";
                strArray[1] = fix;
            }

            DialogUtil.showSingleChoiceDialog(context, "提交类型", options, true, (DialogUtil.IndexCallback) (new DialogUtil.IndexCallback() {
                @Override
                public void onItemChosen(String value, int index) {
                    // A negative index sets nothing and starts no submission.
                    if (index >= 0) {
                        OrderSubmitter2.this.setSubmitType(index);
                        action.invoke();
                    }
                }
            }));
        }
    }

    public static interface ReportCallback {
        public void onSubmitFinished(boolean success, int successCount, int failCount);
    }
}
