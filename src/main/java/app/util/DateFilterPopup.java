/*
 * Builds a dropdown PopupWindow and shows it: setContent or inflateLayout supplies the content,
 * and showAsDropdown or bindTitle displays it, with bindTitle also filling in an optional title.
 * Before showing, each leaf TextView in the content that has a positive id gets the listener
 * passed to setClickListener. createDateClickListener returns such a listener. It turns taps on
 * the today, week, month, custom and change views into a start and end date string pair, passes
 * them with the tapped id to a Kotlin callback, and closes the popup. The content size, kept in
 * two fields, decides where the popup is placed.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFilterPopup {

    /**
     * Optional heading; when it is null, bindTitle hides the R.id.name view instead of setting its
     * text.
     */
    private String title;

    /**
     * Content size in pixels, set by setContent and measured again after the first show;
     * showAsDropdown uses it to choose the popup position and offset.
     */
    private int contentHeight, contentWidth;

    private View contentView;

    private OnClickListener clickListener;

    /**
     * Created by the first setContent call and reused after that; showAsDropdown and bindTitle use
     * it, so setContent or inflateLayout must run first.
     */
    private PopupWindow popup;

    private DateFilterPopup(){}

    /**
     * Walks the view tree depth first. ViewGroups are only descended into and never get the
     * listener, and leaves that are not TextViews or have no positive id are left alone.
     */
    private void attachClickListeners(View rootView) {
        if(rootView instanceof ViewGroup) {
            for(int index = 0; index < ((ViewGroup) rootView).getChildCount(); ++index)
                attachClickListeners(((ViewGroup) rootView).getChildAt(index));
        }
        else if(rootView.getId() > 0 && rootView instanceof TextView){
            rootView.setOnClickListener(clickListener);
        }
    }

    public static DateFilterPopup newInstance()
    {
        return new DateFilterPopup();
    }

    public View getContentView()
    {
        return contentView;
    }

    /**
     * Needs the content to contain a TextView with id R.id.name, and opens the popup under the
     * anchor afterwards.
     */
    public void bindTitle(View anchorView)
    {
        TextView tv = (TextView) contentView.findViewById(R.id.name);

        if(title != null)
            tv.setText(title);
        else
            tv.setVisibility(View.GONE);

        showAsDropdown(anchorView);
    }

    // hide the popup menu
    public void dismiss()
    {
        if(popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void setContent(View contentView)
    {
        this.contentView = contentView;

        // The first call builds a focusable popup that closes on outside touches; later calls put
        // the new content into the existing window and refresh it.
        if(popup == null) {
            popup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
        }
        else {
            popup.setContentView(contentView);
            popup.update();
        }

        if(!(contentView instanceof AdapterView)) {
            // Measuring with UNSPECIFIED imposes no bound, so contentWidth and contentHeight hold
            // the layout's own natural size.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            this.contentHeight = contentView.getMeasuredHeight();
            this.contentWidth = contentView.getMeasuredWidth();
        }
        else {
            // AdapterView 使用屏幕一半的宽高
            this.contentWidth = contentView.getContext().getResources().getDisplayMetrics().widthPixels / 2;
            this.contentHeight = contentView.getContext().getResources().getDisplayMetrics().heightPixels / 2;
        }
    }

    /**
     * The returned listener remembers its range between clicks and fixes now when it is created,
     * so ranges end at that creation time, not at the click time; dates are strings from
     * BillUtils.dateFormat.
     */
    public View.OnClickListener createDateClickListener(final kotlin.jvm.functions.Function3<String, String, Integer, kotlin.Unit> listener) {
        return new OnClickListener() {

            Date now = new Date();
            String startDate = BillUtils.dateFormat.format(now), endDate = BillUtils.dateFormat.format(now);

            @Override
            public void onClick(final View v) {

                switch (v.getId()) {
                    case R.id.today:
                        startDate = endDate = BillUtils.dateFormat.format(now);
                        listener.invoke(startDate,
                                endDate,
                                v.getId());
                        break;
                    case R.id.week:
                        java.util.Calendar c = java.util.Calendar.getInstance(Locale.CHINA);
                        // Moves the calendar to the Monday of the current week, as the calendar
                        // defines that week.
                        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        System.out.println(c.getTime());
                        c.setFirstDayOfWeek(Calendar.MONDAY);
                        System.out.println(c.getTime());
                        Calendar cNow = Calendar.getInstance(Locale.CHINA);
                        cNow.setTime(now);
                        // If that Monday falls after today, step back seven days so the range
                        // never starts in the future; for example, if today is Sunday and Monday
                        // came out as the next day, the start becomes the Monday six days earlier.
                        if (c.get(Calendar.YEAR) > cNow.get(Calendar.YEAR)
                                || (c.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)
                                && c.get(Calendar.DAY_OF_YEAR) > cNow.get(Calendar.DAY_OF_YEAR))) {
                            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 7);
                            System.out.println(c.getTime());
                        }
                        startDate = BillUtils.dateFormat.format(c.getTime());
                        endDate = BillUtils.dateFormat.format(now);
                        listener.invoke(startDate,
                                endDate,
                                v.getId());
                        break;
                    case R.id.month:
                        Calendar ca = Calendar.getInstance();
                        ca.setTime(now);
                        ca.add(Calendar.MONTH, 0);
                        // Start is the first of the current month: with now on the 15th, the range
                        // runs from the 1st to the 15th.
                        ca.set(Calendar.DAY_OF_MONTH, 1);
                        startDate = BillUtils.dateFormat.format(ca.getTime());
                        endDate = BillUtils.dateFormat.format(now);
                        listener.invoke(startDate,
                                endDate,
                                v.getId());
                        break;
                    case R.id.custom:
                        // The dialog opens with the last range filled in; its result is stored for
                        // later change clicks and reported with R.id.custom as the id.
                        DialogUtil.showTimeFilterDialog(v.getContext(), startDate, endDate, new kotlin.jvm.functions.Function2<String, String, kotlin.Unit>() {
                            @Override
                            public kotlin.Unit invoke(String start, String end) {
                                startDate = start;
                                endDate = end;
                                listener.invoke(start,
                                        end,
                                        R.id.custom);

                                return null;
                            }
                        });
                        break;
                    case R.id.change:
                        // Sends the last stored range again without changing it.
                        listener.invoke(startDate, endDate, v.getId());
                        break;
                }
                // Runs after every click, including ids not handled above and the custom case,
                // where the popup closes while the dialog stays open.
                dismiss();
            }
        };

    }

    public void inflateLayout(Context context, int layoutResource) {
        // Rejects zero and negative ids; the layout is inflated without a parent, so its root gets
        // no layout params from one.
        if(layoutResource <= 0){
            throw new IllegalArgumentException("LayoutResourcesID must > 0");
        }
        setContent(LayoutInflater.from(context).inflate(layoutResource, null, false));
    }

    public void setClickListener(OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void showAsDropdown(View anchorView)
    {
        // Listeners are attached again on every call, so views added since the last show get them
        // too; adapter views are skipped.
        if(!(contentView instanceof AdapterView)) {
            attachClickListeners(contentView);
        }

        Context context = anchorView.getContext();
        int[] locs = new int[2];
        anchorView.getLocationInWindow(locs);

        // Placement happens only when the popup is not already showing; calling this while it is
        // open only attaches listeners again.
        if(!popup.isShowing())
        {
            // Bottom edge out of screen range
            if(locs[1] + anchorView.getMeasuredHeight() + contentHeight > anchorView.getContext().getResources().getDisplayMetrics().heightPixels){
                popup.showAtLocation(anchorView,
                        Gravity.NO_GRAVITY,
                        locs[0],
                        context.getResources().getDisplayMetrics().heightPixels - contentHeight
                );
            }
            else {
                // An anchor in the left 15 percent of the screen shifts the popup right by half
                // its width; otherwise the popup is centred under the anchor, e.g. an anchor 200
                // wide and content 300 wide give an offset of -50.
                popup.showAsDropDown(anchorView,
                        (locs[0] < context.getResources().getDisplayMetrics().widthPixels * 0.15)
                                ? contentWidth/2
                                : (anchorView.getMeasuredWidth() - contentWidth) / 2
                        , 0
                );
            }

            // Once shown, the size is read again for the next placement; adapter views instead get
            // layout params fixed at half the screen size.
            if(!(contentView instanceof AdapterView)) {
                contentHeight = contentView.getMeasuredHeight();
                contentWidth = contentView.getMeasuredWidth();
            }
            else {
                ViewGroup.LayoutParams params = contentView.getLayoutParams();
                params.width = contentView.getContext().getResources().getDisplayMetrics().widthPixels / 2;
                params.height = contentView.getContext().getResources().getDisplayMetrics().heightPixels / 2;
                contentView.setLayoutParams(params);
            }
        }
    }

    public void setTitleText(String title)
    {
        this.title = title;
    }
}
