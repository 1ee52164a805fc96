/*
 * Builds the home screen as up to six tiles from the fragment arguments, and sends each tile's
 * click to a screen, a popup grid or a permission message. onCreateView inflates the layout once
 * and then reuses it. onDestroyView detaches that view so it can be returned again, and
 * onViewCreated fills tiles only while their containers are still empty. The permission map is
 * shared by tile clicks and the popup grid. It comes from setPermissions or a loader callback, so
 * it may still be null when a tile is tapped. showActionGrid keeps its popup in a field so that
 * dismissPopup can close it later.
 */
package app.order2;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.MainActivity;

import app.report.ItemListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class HomeFragment extends Fragment {

    /**
     * Inflated on the first onCreateView and returned on every later call, so tiles built earlier
     * survive when the view is recreated.
     */
    private View cachedView;
    /**
     * Holds the most recent popup from showActionGrid; each call replaces it, and dismissPopup
     * only acts on this one.
     */
    private PopupWindow popupWindow;

    /**
     * Maps a permission name to its granted flag. It stays null until setPermissions or the loader
     * callback fills it, and each read below first checks it for null.
     */
    private Map<String,Boolean> permissions;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 从父布局中移除缓存的视图，便于再次添加
        if (null!=cachedView && cachedView.getParent() instanceof ViewGroup) {
            ((ViewGroup) cachedView.getParent()).removeView(cachedView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when nothing is cached means the same view object comes back after
        // onDestroyView has detached it.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.mainfragment, container, false);
        }
        return cachedView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        super.onViewCreated(rootView, savedInstanceState);

        Bundle bundle = getArguments();
        //创建一个颜色数组用来随机放到背景颜色
        int[] colors = getActivity().getResources().getIntArray(R.array.fragmentBgColor);
        // num counts the colours already used; the unused ones stay in slots 0 to 5-num.
        int num = 0;

        // A loader is built only while no permission map is held; its callback stores the
        // delivered map in the shared field.
        if(permissions == null){
            PermissionLoader loader = new PermissionLoader(rootView.getContext(),"model");
            loader.setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String,Boolean> permissions) {
                    HomeFragment.this.permissions = permissions;
                }
            });
        }

        Random random = new Random();

        // Maps a tile key to its order name, which the default click branch uses.
        Map orderTitleMap = BillUtils.getOrderTypeNames();

        // Argument keys "0" to "5" name the tiles in order. The loop stops after six, at the first
        // missing key, or at a container that already has children, which happens when the cached
        // view was filled on an earlier pass.
        for(int i=0;i<6 && bundle.getString(Integer.toString(i))!=null;i++){
            String key = bundle.getString(Integer.toString(i));
            // Containers are found by resource name, so key i fills the view whose id is
            // layout(i+1); for example, key "0" goes into layout1.
            LinearLayout layout = (LinearLayout) rootView.findViewById(getResources().getIdentifier("layout"+(i+1), "id", getActivity().getPackageName()));
            if(layout.getChildCount()!=0){
                break;
            }
            // Draws from the unused slots 0..5-num and swaps the pick into slot 5-num, so every
            // tile gets a different colour. With num 0 an index in 0..5 is drawn and swapped into
            // slot 5; with num 1 only 0..4 can be drawn. The colour array needs at least six
            // entries.
            int index = random.nextInt(6-num);
            layout.setBackgroundColor(colors[index]);
            //把用过的颜色放到后面，确保使用的均匀
            int temp = colors[index];
            colors[index]=colors[6-num-1];
            colors[6-num-1]=temp;
            num++;
            View child = View.inflate(getActivity(), R.layout.mainfragmentitem, null);
            // Looks up a drawable named after the tile key; a result of 0 means none exists, and
            // the logo keeps its layout default.
            int resid = getResources().getIdentifier(key, "drawable", getActivity().getPackageName());
            ImageView logo = (ImageView) child.findViewById(R.id.itemlogo);
            TextView text = (TextView) child.findViewById(R.id.itemtext);
            if(key!=null){
                text.setText((CharSequence) BillUtils.getOrderTypeNames().get(key));

                if(resid>0) {
                    logo.setImageDrawable(getResources().getDrawable(resid));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logo.getLayoutParams();
                    // Sets the logo width to a sixth of the screen width, for example 180 px on a
                    // screen 1080 px wide.
                    params.width=getResources().getDisplayMetrics().widthPixels/6;
                    logo.setLayoutParams(params);
                }
                layout.addView(child);
                // The listener sits on the whole container and captures this tile's key.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = (MainActivity) getActivity();
                        // A click is acted on only when the activity's dismissPopup returns true.
                        if(activity.dismissPopup()){
                            Intent intent = new Intent();
                            // The target activity comes from the shared activity map when the key
                            // is registered there; cases that never start the intent ignore it.
                            if(CommonUtil.getActivityMap().get(key)!=null)
                                intent.setClass(getActivity(), (Class) CommonUtil.getActivityMap().get(key));
                            switch(key){

                                case "yw":// 业务

                                    showActionGrid(rootView, false);

                                    break;

                                case "sp":// 商品

                                    // When the map has an entry for this module, that entry
                                    // decides; without one, the activity's openModule is asked to
                                    // open the module instead.
                                    if(permissions != null && permissions.containsKey("商品信息")){
                                        if(permissions.get("商品信息")){
                                            intent.putExtra("title", "商品列表");
                                            startActivity(intent);
                                        }else{
                                            DialogUtil.showToast(getActivity(),"你未被授权查看该板块");
                                        }
                                    }else{
                                        MainActivity mActivity = (MainActivity)getActivity();
                                        mActivity.openModule("商品信息", 1);
                                    }

                                    break;

                                case "dd":// 订单

                                    // Order permissions are loaded afresh on each tap rather than
                                    // read from the shared map, and the grid opens from the
                                    // callback.
                                    PermissionLoader loader = new PermissionLoader(getActivity(), "ordergoods");
                                    loader.setCallback(new PermissionLoader.PermissionCallback() {
                                        @Override
                                        public void onLoaded(Map<String, Boolean> permissions) {
                                            if (permissions.get("订单查询")) {
                                                showActionGrid(rootView, true);
                                            } else {
                                                DialogUtil.showToast(getActivity(), "你未被授权查看该板块");
                                            }
                                        }
                                    });

                                    break;

                                case "kh":// 客户
                                    if(permissions != null && permissions.containsKey("往来单位")){
                                        if(permissions.get("往来单位")){
                                            intent.putExtra("title", "往来单位列表");
                                            startActivity(intent);
                                        }else{
                                            DialogUtil.showToast(getActivity(),"你未被授权查看该板块");
                                        }
                                    }else{
                                        MainActivity mActivity = (MainActivity)getActivity();
                                        mActivity.openModule("往来单位", 1);
                                    }

                                    break;

                                case "xz":// 预警

                                    ((MainActivity)getActivity()).showWarningGrid(R.style.ddscale);

                                    break;

                                default:

                                    // Keys in the activity map open their activity directly. Any
                                    // other key is treated as an order type: the key gives the
                                    // order name, the name gives the numeric type, and the key
                                    // itself must be granted in the permission map.
                                    if(CommonUtil.getActivityMap().containsKey(key)){

                                        startActivity(intent);
                                    }else{
                                        String orderName = (String) orderTitleMap.get(key);
                                        if(permissions != null && permissions.get(key)){
                                            int orderType = (Integer) BillUtils.getOrderTypeCodes().get(orderName);

                                            // Order-code types also need the activity's "dd"
                                            // permission, and all other types need its "yw"
                                            // permission, before the add screen opens.
                                            if(BillUtils.isOrderCode(orderType)){
                                                if(((MainActivity)getActivity()).hasPermission("dd")){
                                                    PermissionLoader.openOrderAdd(getActivity(), orderType, orderName, null);
                                                }else{
                                                    DialogUtil.showToast(getActivity(),"未被授权执行该动作功能");
                                                }

                                            }else if(((MainActivity)getActivity()).hasPermission("yw")){
                                                PermissionLoader.openOrderAdd(getActivity(), orderType, orderName, null);
                                            }else{
                                                DialogUtil.showToast(getActivity(),"你没有权限执行该行为");
                                            }
                                        }
                                    }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the shared map; once it is set, onViewCreated no longer builds a loader and tile
     * clicks read this map.
     */
    public void setPermissions(Map<String,Boolean> permissions){
        this.permissions = permissions;
    }

    /**
     * Returns true only when a popup from showActionGrid was showing and has now been closed;
     * returns false when none exists or it is already hidden.
     */
    public boolean dismissPopup() {
        boolean isShowing = popupWindow != null && popupWindow.isShowing();

        if (isShowing) {
            popupWindow.dismiss();
        }

        return isShowing;
    }

    //action: true:订单 false:业务
    private void showActionGrid(View parentView, boolean action) {

        // Builds a three-column grid inside a popup. A true action lists the order pages, and
        // false lists the business pages.
        View layout = View.inflate(getActivity(), R.layout.activity_warnning, null);
        GridView gridView = (GridView) layout.findViewById(R.id.gridView);
        gridView.setHorizontalSpacing(0);
        gridView.setNumColumns(3);
        gridView.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindowsbg));
        ItemListAdapter adapter = new ItemListAdapter(getActivity());

        // LinkedHashMap keeps insertion order, so the grid shows entries in the order they are put
        // below; several names share the same value.
        Map<String,String> pageMap = new LinkedHashMap<>();

        if(action) {

            pageMap.put("进货订单","audit1");
            pageMap.put("销售订单","audit2");
            pageMap.put("销售订单跟踪表","audit2");
            pageMap.put("销售订单执行表","audit2");

        }else {

            pageMap.put("进货单","audit3");
            pageMap.put("销售单","audit6");
            pageMap.put("进货退货单","audit4");
            pageMap.put("销售换货单","audit8");
            pageMap.put("同价调拨单","audit9");
            pageMap.put("销售单验货","audit6");
            pageMap.put("分量验货单","audit6");
            pageMap.put("收款单","audit11");
            pageMap.put("付款单","audit12");
            pageMap.put("现金费用单","audit13");
            pageMap.put("一般费用单","audit14");
            pageMap.put("盘点采集单","audit21");

        }
        adapter.setItems(pageMap);

        gridView.setAdapter(adapter);

        // The popup is square at 80% of the screen width, for example 864 by 864 px on a screen
        // 1080 px wide.
        popupWindow = new PopupWindow(layout, (int) (getResources().getDisplayMetrics().widthPixels * 0.8F), (int) (getResources().getDisplayMetrics().widthPixels * 0.8F));
        popupWindow.setAnimationStyle(action ? R.style.ddscale : R.style.animation);
        // A background drawable together with outside touchability lets a touch outside the popup
        // close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        // popupWindow is read when an item is clicked, so the final dismiss acts on whichever
        // popup is current at that moment.
        adapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position, String name) {
                // Every name put in the map above is longer than two characters, so each one
                // passes; a shorter name would only close the popup.
                if (name.length() > 2) {
                    String model = (String) BillUtils.getOrderTypeNames().get(name);
                    // model is the permission key for the name, and type is its numeric code, used
                    // for the "id" extra and the 1002 check.
                    int type = CommonUtil.toIntOrZero(BillUtils.getOrderTypeCodes().get(name));

                    if(permissions != null && permissions.get(model)){

                        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("id", type);
                        intent.putExtra("inspector", name.contains("验货"));

                        // Branch order matters: the exact "分量验货单" match comes before the broader
                        // "验货" test, and the tracking and execution reports are matched before the
                        // action flag.
                        if(name.equals("分量验货单")){

                            intent.setClass(getActivity(), BaseFragmentActivity.class);
                            intent.putExtra("className", BulkInspectionFragment.class.getCanonicalName());

                        }else if(name.contains("跟踪")){

                            // Tracking and execution reports send id 6 and need an extra
                            // permission. When that permission is refused, the method returns
                            // before the dismiss call, so the popup stays open.
                            intent.putExtra("id",6);
                            intent.putExtra("className", OrderTrackFragment.class.getCanonicalName());

                            if(!CommonUtil.isTrue(permissions.get("销售订单全程跟踪表"))){

                                DialogUtil.showToast(getActivity(), R.string.author_forbidden);

                                return;
                            }
                        }else if(name.contains("执行")){

                            intent.putExtra("id",6);
                            intent.putExtra("className", OrderSearchFragment.class.getCanonicalName());

                            if(!CommonUtil.isTrue(permissions.get("销售订单执行情况"))){

                                DialogUtil.showToast(getActivity(), R.string.author_forbidden);

                                return ;
                            }
                        }else if(name.contains("验货")) {

                            intent.putExtra("className", InspectionSearchFragment.class.getCanonicalName());

                        }else if(action){
                            intent.putExtra("className", AuditFragment.class.getCanonicalName());
                        }else if(type==1002){
                            intent.putExtra("className", OrderQueryFragment.class.getCanonicalName());
                        }else{
                            intent.putExtra("className", OrderSearchFragment2.class.getCanonicalName());
                        }

                        startActivity(intent);

                    }else{

                        Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
                        intent.putExtra("name", name);
                        intent.putExtra("id", type);
                        intent.putExtra("inspector", name.contains("验货"));

                        if(name.equals("分量验货单")){

                            intent.setClass(getActivity(), BaseFragmentActivity.class);
                            intent.putExtra("className", BulkInspectionFragment.class.getCanonicalName());
                        }else if(name.contains("验货")) {

                            intent.putExtra("className", InspectionSearchFragment.class.getCanonicalName());

                        }else if(action){
                            intent.putExtra("className", AuditFragment.class.getCanonicalName());
                        }else if(type==1002){
                            intent.putExtra("className", OrderQueryFragment.class.getCanonicalName());
                        }else{
                            intent.putExtra("className", OrderSearchFragment2.class.getCanonicalName());
                        }

                        // Without the permission nothing is opened; only the toast is shown.
                        DialogUtil.showToast(getActivity(), "你没有权限执行该动作");
                    }

                }

                // Reached for every item that does not return early, so the popup closes after a
                // tap whether or not a screen opened.
                popupWindow.dismiss();
            }
        });
    }
}
