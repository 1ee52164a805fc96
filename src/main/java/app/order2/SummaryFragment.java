/*
 * Keeps a report date string and builds its view in code, with no layout file: a centred vertical
 * column holding a date label and a tappable text that starts Cash_List with the date as the
 * "date" extra. The label and the extra both read the current field, so a later date is shown and
 * sent without rebuilding the view.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.Cash_List;

import app.util.BillUtils;

/**
 * Funds daily report (the first tab of Daily_Report): shows the report date and opens the funds
 * list (Cash_List) of that date. Daily_Report reads and changes the date through getDate/setDate.
 */
public class SummaryFragment extends Fragment {
    /** Until setDate is called, the date is BaseApplication's custom date. */
    private String date = BillUtils.dateFormat.format(BaseApplication.getCustomDate());
    /**
     * Null until onCreateView runs, so setDate checks it and, before the view exists, only changes
     * the field.
     */
    private TextView dateView;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        if (dateView != null) {
            dateView.setText(BillUtils.buildRequestUrl("日期:", date));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp in pixels, e.g. 16 × density 2.0 = 32 px; it is also the link's vertical padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        dateView = new TextView(getActivity());
        dateView.setText(BillUtils.buildRequestUrl("日期:", date));
        TextView openList = new TextView(getActivity());
        openList.setPadding(0, padding, 0, padding);
        openList.setText("查看资金日报明细");
        openList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Cash_List.class);
                // Read at tap time, so a date passed to setDate after the view was built is the
                // one sent.
                intent.putExtra("date", date);
                startActivity(intent);
            }
        });
        layout.addView(dateView);
        layout.addView(openList);
        return layout;
    }
}
