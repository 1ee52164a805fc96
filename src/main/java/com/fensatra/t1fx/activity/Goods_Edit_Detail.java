/*
 * Lets the user edit a list of goods rows one page at a time in a tabbed ViewPager, and hands the
 * edited list back on leaving. The list arrives as a ParcelableList in either
 * BillUtils.cachedBundle or the intent extras. GoodsPagerAdapter shows only rows whose ListID is
 * not negative and builds a GoodsEditFragment per page, and every page shares args and the
 * OrderCacheDb. Removing a row for batch selection marks or drops it, then starts BatchinfoChoose
 * with the page index as request code, and onActivityResult inserts the returned rows at that
 * index. finishWithResult writes goodsList back into args and parks them in
 * BillUtils.cachedBundle.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.fensatra.t1fx.R;

import app.billing.OrderCacheDb;
import app.order2.GoodsEditFragment;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.ParcelableMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import views.SlidingTabStrip;

public class Goods_Edit_Detail extends BaseScanActivity {
    /**
     * Pages hold the same Map objects as goodsList, so edits made in a fragment show up in the
     * list that finishWithResult returns.
     */
    private class GoodsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Filtered once in the constructor; after that, insertGoods and removeGoods update it
         * together with goodsList.
         */
        List<Map<String, String>> visibleGoods = new ArrayList<>();
        /**
         * The superclass's saved-state list, found by cachedFragments and cleared here so that
         * rebuilt pages never restore another row's state.
         */
        List<Fragment.SavedState> fragments;
        /**
         * Maps page index to its live fragment; instantiateItem and destroyItem keep it current,
         * and onActivityResult uses it to reprice the pages on screen.
         */
        SparseArray<GoodsEditFragment> shown = new SparseArray<>();
        /**
         * True only inside notifyDataSetChanged, where it makes getItemPosition force every page
         * to be rebuilt.
         */
        private boolean updating = false;

        GoodsPagerAdapter(FragmentManager fm) {
            super(fm);
            for (Map<String, String> m : goodsList) {
                // Rows with a negative ListID have been marked removed by removeGoods and are left
                // out; a ListID of "0" or a missing one counts as 0, so the row stays.
                if (CommonUtil.toIntOrZero(m.get("ListID")) >= 0) {
                    visibleGoods.add(m);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return newGoodsFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            shown.put(position, (GoodsEditFragment) o);
            return o;
        }

        public GoodsEditFragment newGoodsFragment(int position) {
            GoodsEditFragment f = new GoodsEditFragment();
            f.setArguments(args);
            f.setHelper(cacheHelper);
            f.setItem(visibleGoods.get(position));
            return f;
        }

        // 通过反射取得父类中保存的 Fragment 状态列表
        List<Fragment.SavedState> cachedFragments() {
            // The lookup runs again on each call until it finds a list, because an empty list is
            // skipped and leaves fragments null.
            if (fragments == null) {
                try {
                    Field[] fields = getClass().getSuperclass().getDeclaredFields();
                    for (Field f : fields) {
                        if (f.getType() == ArrayList.class) {
                            f.setAccessible(true);
                            List<Fragment.SavedState> ff = (List<Fragment.SavedState>) f.get(this);
                            // The superclass holds more than one ArrayList, so the first one whose
                            // first element is a SavedState is taken.
                            if (ff.isEmpty() || !(ff.get(0) instanceof Fragment.SavedState))
                                continue;
                            fragments = ff;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return fragments;
        }

        /**
         * Inserts at paged index pos, and before the same row in goodsList. The caller must call
         * notifyDataSetChanged afterwards. Always returns true.
         */
        boolean insertGoods(int pos, Map<String, String> info) {
            GoodsEditFragment f = new GoodsEditFragment();
            f.setArguments(args);
            f.setItem(info);
            f.setHelper(cacheHelper);
            // The new row goes in front of the goodsList row now shown at pos, or at the end when
            // pos is past the last page. Example: goodsList [A, X(ListID -5), B] with pages [A, B]
            // and pos 1 gives fullPos 2 (B's index), so goodsList becomes [A, X, new, B] and the
            // pages become [A, new, B].
            int fullPos = pos < visibleGoods.size() ? goodsList.indexOf(visibleGoods.get(pos)) : goodsList.size();
            goodsList.add(fullPos, info);
            visibleGoods.add(pos, info);
            return true;
        }

        @Override
        public int getCount() {
            return visibleGoods.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return visibleGoods.get(position).get("名称");
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE during a refresh makes the ViewPager drop every page and
            // call getItem again, so each page follows its shifted position.
            return updating ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public void notifyDataSetChanged() {
            updating = true;
            // 清空保存的状态，使页面按新数据重建
            if (cachedFragments() != null) {
                // Without this, after a row is removed, page 1 would be rebuilt from the old page
                // 1's state even though it now shows the old page 2's row.
                for(int i = 0; i< fragments.size(); i++){
                    fragments.set(i,null);
                }
            }
            super.notifyDataSetChanged();
            // Tab titles come from getPageTitle, so the strip is refreshed after the pages.
            tabStrip.refreshTabs();
            updating = false;
        }

        public int removeGoods(Map<String, String> detail) {//先取得位置，然后标记，最后刷新
            int pos = visibleGoods.indexOf(detail);
            // A row with a non-zero ListID stays in goodsList with a negative ListID and is passed
            // to the cache with "0"; -abs keeps an already negative value negative, so "12" and
            // "-12" both become "-12".
            if (CommonUtil.toIntOrZero(detail.get("ListID")) != 0) {
                detail.put("ListID", String.valueOf(-Math.abs(CommonUtil.toIntOrZero(detail.get("ListID"))))); //加减标记值
                cacheHelper.replaceGoodsRow(detail,"0");
            } else {
                // A row whose ListID is 0 is dropped from goodsList outright, and any indexID it
                // has is made negative before the cache update.
                goodsList.remove(detail);
                if(detail.containsKey("indexID"))
                    detail.put("indexID",String.valueOf(-Math.abs(CommonUtil.toIntOrZero(detail.get("indexID")))));
                cacheHelper.replaceGoodsRow(detail,"0");
            }
            // Returns the row's former page index, or -1 if it was not shown, in which case
            // nothing is refreshed.
            if (pos >= 0) {
                visibleGoods.remove(detail);
                notifyDataSetChanged();
            }
            return pos;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            shown.remove(position);
            // Clearing this slot's state means a page built here later starts from its row data
            // only.
            if(cachedFragments()!=null && position < fragments.size()){
                fragments.set(position,null);
            }
        }
    }

    private OrderCacheDb cacheHelper;
    private SlidingTabStrip tabStrip;
    private Bundle args;
    private List<Map<String, String>> goodsList;
    private GoodsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private boolean repriceOnChange = false;

    private void finishWithResult() {
        Intent result = new Intent();
        // Cleared first so that, when there is no goods list, no earlier bundle is left behind.
        BillUtils.cachedBundle = null;
        if (goodsList != null) {
            ParcelableList<Map<String, String>> obj = new ParcelableList<Map<String, String>>(goodsList);
            args.putParcelable("goodslist", obj);
            // onCreate prefers this static bundle over the intent extras, so the next editor
            // opened starts from the edited list.
            BillUtils.cachedBundle = args;
        }
        result.putExtra("result", 0);
        setResult(2, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {//重选的位置通过requestCode传进来
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle b = data.getExtras();
            if (b != null) {
                // requestCode is the page index that openBatchChoose removed the row from. Each
                // returned row goes in at that same index, so returned rows [P, Q] at index 1 end
                // up reading Q, P in the pages.
                if (resultCode == 9) {
                    ParcelableList<Map<String, String>> obj = b.getParcelable("selectgoods");
                    if (obj != null && !BillUtils.isEmptyValue(obj.getItems())) {
                        List<Map<String, String>> updated = obj.getItems();
                        for (Map<String, String> item : updated) {
                            pagerAdapter.insertGoods(requestCode, item);
                        }
                        pagerAdapter.notifyDataSetChanged();//插入过项目需要重新一下
                        // Repricing is offered only when the batch screen was opened with
                        // repriceOnChange set, the order type is not 1002, and the first returned
                        // row has a Bill_ID of 0 or below.
                        if (args.getInt("ordertypeid") != 1002 && repriceOnChange && CommonUtil.toIntOrZero(updated.get(0).get("Bill_ID")) <= 0) {
                            DialogUtil.showConfirmDialog(Goods_Edit_Detail.this, "仓库改变，是否重新提价?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pages requestCode through requestCode + count - 1 are the
                                    // rows just inserted; removing 单价 from them makes their price
                                    // be fetched again.
                                    for (int i = requestCode; i < requestCode + updated.size(); i++) {
                                        // Pages not shown now fetch the price when they are built.
                                        pagerAdapter.visibleGoods.get(i).remove("单价");
                                        GoodsEditFragment fm = pagerAdapter.shown.get(i);
                                        if (fm != null && fm.getItem() != null) {
                                            fm.loadPrice();
                                        }
                                    }
                                }
                            }, null, false);
                        }
                    } else if (pagerAdapter.getCount() <= 0) {
                        DialogUtil.showToast(Goods_Edit_Detail.this, "商品列表已空，请重新选择");
                        finishWithResult();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishWithResult already sets the result and calls finish, so the base back handling
        // runs on an activity that is finishing.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabStrip = (SlidingTabStrip) findView(R.id.tabStrip);
        titleClickable = false;
        actionVisible = false;
        title = "商品编辑";
        viewPager = (ViewPager) findView(R.id.view2);
        // A bundle left by an earlier finishWithResult takes precedence over this intent's extras.
        args = BillUtils.cachedBundle == null ? getIntent().getExtras() : BillUtils.cachedBundle;
        ParcelableList<Map<String, String>> obj = args.getParcelable("goodslist");    //拿到跳转的商品列表
        if (obj != null && obj.getItems() != null) {
            goodsList = obj.getItems();
        }
        // Without a goods list, no cache or adapter is created and the pager stays empty.
        if (goodsList != null) {
            // 缓存加载
            cacheHelper = new OrderCacheDb(Goods_Edit_Detail.this, args);
            // The cache key defaults to "1" when the extras carry no cacheId.
            cacheHelper.setCachedKey(args.getString("cacheId", "1"));
            // The adapter is built after goodsList and cacheHelper are set, because its
            // constructor filters goodsList and its pages take cacheHelper and args.
            pagerAdapter = new GoodsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            int position = args.getInt("nowposition", 0); // 起始商品页面
            viewPager.setCurrentItem(position);
            tabStrip.setViewPager(viewPager);
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.goods_edit_main);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void openBatchChoose(GoodsEditFragment src, Map<String, String> detail, boolean repriceOnChange) {
        this.repriceOnChange = repriceOnChange;
        // The row is taken out of the pages before the batch screen opens; its old page index
        // becomes the request code, so the chosen rows come back to the same place.
        int pos = pagerAdapter.removeGoods(detail);
        Intent intent = new Intent(this, BatchinfoChoose.class);
        // The batch screen receives the goods id, the store from the fragment, the order type
        // (default 1), the order date (default empty), 货位ID as ss_ID, and the row itself.
        intent.putExtra("goodsid", CommonUtil.toIntOrZero(detail.get("商品ID")));
        intent.putExtra("storeid", src.getStoreId(detail));
        intent.putExtra("ordertypeid", args.getInt("ordertypeid", 1));
        intent.putExtra("orderdate", args.getString("orderdate", ""));
        intent.putExtra("ss_ID", CommonUtil.toIntOrZero(detail.get("货位ID")));
        intent.putExtra("ordertypeid", args.getInt("ordertypeid", 1));
        intent.putExtra("item", new ParcelableMap<String, String>(detail));
        startActivityForResult(intent, pos);

    }
}
