/*
 * Chooses the data loader for a context. A BaseScanActivity found in the application's activity
 * list supplies its own pair of loaders. Otherwise two new loaders, each holding a weak reference
 * to the context, are made. The list is fetched once and kept in a static field shared by every
 * call, and the mode then picks slot 0 or slot 1.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.billing.DataResult;
import app.data.DataLoader;

import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseScanActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class ApiFactory {
    /** Modes of getStrategy: 0 follows the offline setting, 3 always uses the network. */
    public static final int ACTIVITY_NET = 0, FORCE_NET = 3;
    private static List<BaseScanActivity> activities;

    public static DataLoader<DataResult> getStrategy(Context context, int mode) {
        boolean loadApp = false;
        DataLoader<DataResult>[] strategy = new DataLoader[2];
        if (context instanceof BaseScanActivity) {
            Application app = ((Activity) context).getApplication();
            synchronized (ApiFactory.class) {
                // Only the first call made through a BaseScanActivity stores the list; later calls
                // reuse that same reference.
                if (activities == null) {
                    activities = ((BaseApplication) app).getActivities();
                }
            }
            // 当前界面已登记时复用它的加载器
            if (!BillUtils.isEmptyValue(activities)) {
                for (BaseScanActivity activity : activities) {
                    if (activity == context) {
                        strategy = ((BaseScanActivity) context).getHttpTasks();
                        // When slot 0 of the activity's array is null, that array itself is the
                        // one filled in below.
                        loadApp = (strategy[0] != null);
                        break;
                    }
                }
            }
        }

        if (!loadApp) {
            strategy[0] = new app.bill.HttpConnectCapture(new WeakReference<>(context));
            strategy[1] = new app.bill.BillRequests(new WeakReference<>(context));
        }
        // Mode 3 gives slot 0; offline mode or mode 2 gives slot 1; any other case gives slot 0.
        return (mode == FORCE_NET) ? strategy[0] : (BaseApplication.isOfflineMode() || mode == 2) ? strategy[1] : strategy[0];
    }

    public static List<BaseScanActivity> getActivities() {
        return activities;
    }
}
