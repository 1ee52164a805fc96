/*
 * Screen for downloading and resetting the offline data tables, driven by a bound MyService.
 * onViewCreated binds the service, loads the table names, builds the grid adapter and draws the
 * initial state through refreshStatus. The update button first grows the log view by animation,
 * and only when that animation ends does toggleUpdate start or stop the service. The text of
 * updateButton doubles as the running flag: it reads "更新" when idle and "中止" while a download
 * runs. The service's progress callbacks are moved to the UI thread, where they mark table rows,
 * append to the log, and on success reopen the database and redraw. onDestroy unbinds the service.
 */
package app.order2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.billing.OrderDbHelper;
import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.DataSyncer;
import app.util.DialogUtil;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.MyService;

import views.ScollTextView;

public class OfflineManageFragment extends Fragment implements android.view.View.OnClickListener {
    /**
     * Displays one row per entry of tableNames, each with a status suffix.
     */
    private GridView tablesGrid;
    private Button deleteButton;
    private ProgressBar progressBar;
    /**
     * Assigned in onServiceConnected and stays null until the bind completes.
     */
    private MyService service;
    private Button updateButton;
    private SortableListAdapter<String> tablesAdapter;
    private TextView updateTimeText;
    private TextView stateText;
    private TextView databaseNameText;

    private ScollTextView logView;
    /**
     * Loaded from R.array.offlinetables in onViewCreated. The adapter rows are indexed by position
     * in this array.
     */
    private String[] tableNames;

    /**
     * Null while no database folder exists or after a failed download. A non-null helper whose
     * getLastUpdate() is null is also treated as not downloaded.
     */
    private OrderDbHelper offlineData;

    // Starts the download when the button reads "更新", otherwise stops it.
    private void toggleUpdate() {
        // The result of startUpdate, not this request, decides the new label, so the button shows
        // "中止" only when the service reports success.
        boolean start = "更新".equals(this.updateButton.getText().toString());
        if (this.service.startUpdate(start)) {
            // Every row is reset to the not-started suffix so that progress from an earlier run is
            // cleared before the new one reports.
            for (int i = 0; i < this.tableNames.length; i++) {
                this.tablesAdapter.setItemAt(BillUtils.buildRequestUrl(this.tableNames[i],
                        "\t未开始"), i);
            }
            this.updateButton.setText("中止");
        } else {
            updateButton.setText("更新");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // The binder is cast to MyService.LocalBinder, which ties this fragment to a service
            // running in the same process.
            service = ((MyService.LocalBinder) binder).getService();
            service.setProgressListener(new DataSyncer.ProgressListener() {
                @Override
                public void onProgress(final boolean finished, final boolean successful,
                                       final int count, final int code, final String resultMessage) {
                    // Callbacks that arrive after the fragment is detached are dropped, because
                    // getActivity() is null then. Otherwise the work is posted to the main thread,
                    // which is where the views must be changed.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // count is the number of finished tables. Rows 0 to count−1 are
                                // marked OK. For example, count 3 marks rows 0, 1 and 2.
                                progressBar.setProgress(count);
                                for (int i = 0; i < count; i++) {
                                    tablesAdapter.setItemAt(BillUtils.buildRequestUrl(tableNames[i], "\tOK")
                                            , i);
                                }
                                if (finished) {
                                    if (successful) {
                                        logView.append(resultMessage, 0, resultMessage.length());
                                        stateText.setText("离线数据下载:已完成");
                                        // On success the helper is rebuilt over the application's
                                        // file folder, then refreshStatus redraws the rows, the
                                        // date and the progress bar from the new data.
                                        if (BaseApplication.getFileDir() != null && BaseApplication.getFileDir().exists()) {
                                            offlineData = new OrderDbHelper(getActivity(), BaseApplication.getFileDir());
                                            refreshStatus();
                                        }
                                        // Shrinks the log view back after the download finishes.
                                        animateLogHeight(false);
                                    } else {
                                        String msg = resultMessage + "\n请重新下载";
                                        logView.append(msg, 0, msg.length());
                                        stateText.setText("离线数据下载:失败");
                                        // After a failure the data counts as not downloaded, so
                                        // the delete action reports that nothing has been
                                        // downloaded yet.
                                        offlineData = null;
                                    }
                                    updateButton.setText("更新");
                                } else {
                                    if (successful) {
                                        String msg = resultMessage + "\n";
                                        logView.append(msg, 0, msg.length());
                                        // While the run is unfinished, row count, the table
                                        // currently reported, is also marked. This relies on count
                                        // being smaller than tableNames.length.
                                        tablesAdapter.setItemAt(BillUtils.buildRequestUrl(tableNames[count], "\tOK")
                                                , count);
                                    } else {
                                        String s = resultMessage + "\n";
                                        logView.append(s, 0, s.length());
                                        // A failed table shows the error code returned by the
                                        // service in place of the OK suffix.
                                        tablesAdapter.setItemAt(BillUtils.buildRequestUrl(tableNames[count], "\t", code)
                                                , count);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the whole table list from scratch, so calling it repeatedly does not duplicate
     * rows. The branch is chosen by whether a last-update time can be read.
     */
    private void refreshStatus() {
        tablesAdapter.clearItems();
        databaseNameText.setText(String.format("数据库名:%s", BaseApplication.getZtName()));
        SpannableString updateTimeNote;
        String updateTime;
        // The short-circuit avoids calling getLastUpdate on a null helper. updateTime is assigned
        // only when offlineData is non-null.
        if (offlineData == null || (updateTime = offlineData.getLastUpdate()) == null) {
            updateTimeNote = new SpannableString("更新日期:\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！");
            stateText.setText("离线数据状态:未下载");
            for (String name : tableNames) {
                tablesAdapter.addItem(BillUtils.buildRequestUrl(name, "\t未开始"));
            }
        } else {
            stateText.setText("离线数据状态:已完成");
            updateTimeNote = new SpannableString(String.format("更新日期:%s\n平台基本信息进行修改后，请立即更新离线数据，以防止数据差异造成的相关错误！", updateTime));
            // When data is present every table counts as done, so the bar is filled to its
            // maximum, which onViewCreated set to the table count.
            progressBar.setProgress(tableNames.length);
            for (String name : tableNames) {
                tablesAdapter.addItem(BillUtils.buildRequestUrl(name, "\tOK"));
            }
        }
        // Everything after the first line is shown in red.
        updateTimeNote.setSpan(new ForegroundColorSpan(Color.RED), updateTimeNote.toString().indexOf('\n'), updateTimeNote.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both texts contain a '\n', so the span start found by indexOf is always a valid index.
        updateTimeText.setText(updateTimeNote);
        // The adapter is attached again after its items change, which makes the grid show the new
        // list.
        tablesGrid.setAdapter(tablesAdapter);
    }

    public static Fragment newInstance() {
        return new OfflineManageFragment();
    }

    @TargetApi(11)
    private void animateLogHeight(final boolean forward) {
        ObjectAnimator va;
        if (forward) {
            // Animates from the current height to four lines' height. For example, a line height
            // of 40 px gives a target of 160 px.
            va = ObjectAnimator.ofInt(logView, "height", new int[]{this.logView.getHeight(), logView.getLineHeight() * 4});
        } else {
            va = ObjectAnimator.ofInt(logView, "height", new int[]{this.logView.getHeight(), logView.getLineHeight()});
        }
        // Each run takes 500 ms and slows toward its end.
        va.setDuration(500).setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // The height is also set on every frame from the animated value, so the TextView
                // resizes while the animation runs.
                logView.setHeight(value);
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (forward) {
                    // Starting or stopping the download waits for the 500 ms expansion to finish.
                    toggleUpdate();
                } else {
                    // After the collapse the view is limited to two visible lines.
                    logView.setVisibleLines(2);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        va.start();
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.download:
                // In demo mode a toast is shown and nothing is animated or downloaded.
                if (BaseApplication.isDemoMode()) {
                    DialogUtil.showToast(getContext(), "请在正式账套里使用该功能");
                } else {
                    animateLogHeight(true);
                }
                break;
            case R.id.del:
                DialogUtil.showConfirmDialog(getContext(),
                        "是否重置离线数据表?\n(不包含本地单据)", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deleting requires a downloaded database with a last-update time.
                                if (offlineData == null || offlineData.getLastUpdate() == null) {
                                    DialogUtil.showToast(getContext(), "你尚未下载离线数据!");
                                } else {
                                    // The idle label is the only check that no download is
                                    // running. While one runs, the user is told to retry later.
                                    if ("更新".equals(updateButton.getText().toString())) {
                                        // When dropAllTables returns false, no toast is shown and
                                        // the view is not refreshed.
                                        if (offlineData.dropAllTables()) {
                                            DialogUtil.showToast(getContext(), "删除成功");
                                            refreshStatus();
                                        }
                                    } else {
                                        DialogUtil.showToast(getContext(), "更新完成后再重试");
                                    }
                                }
                            }
                        }, null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onViewCreated, using the same ServiceConnection instance.
        this.getActivity().unbindService(this.serviceConnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        return inflater.inflate(R.layout.activity_offline_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        this.stateText = (TextView) view.findViewById(R.id.offdata_state);
        this.updateTimeText = (TextView) view.findViewById(R.id.updatetime);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.logView = (ScollTextView) view.findViewById(R.id.scrollText);
        databaseNameText = (TextView) view.findViewById(R.id.database_name);
        this.tablesGrid = (GridView) view.findViewById(R.id.tables_status);
        this.deleteButton = (Button) view.findViewById(R.id.del);
        // The movement method lets the log TextView scroll its own contents.
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.updateButton = (Button) view.findViewById(R.id.download);
        this.updateButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);

        Intent startService = new Intent(getActivity(), MyService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. service stays null
        // until onServiceConnected runs.
        getActivity().bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);

        // The helper is opened only when the database folder exists, so a fresh install starts in
        // the not-downloaded state.
        if (BaseApplication.getFileDir() != null && BaseApplication.getFileDir().exists()) {
            offlineData = new OrderDbHelper(getActivity(), BaseApplication.getFileDir());
        }
        // Each row is a small text item that shows the string at its position.
        tablesAdapter = new SortableListAdapter<String>(getActivity()) {
            @Override
            public int getLayoutId() {
                return R.layout.smalltextitem;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                TextView textView = (TextView) holder.findView(R.id.text1);
                textView.setText(getItem(position));
            }
        };
        this.tableNames = getResources().getStringArray(R.array.offlinetables);
        // One progress step per table, which matches the count values passed to the progress
        // listener.
        this.progressBar.setMax(this.tableNames.length);
        // Must run after tableNames and tablesAdapter are set, because it reads both.
        refreshStatus();
    }
}
