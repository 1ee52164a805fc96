/*
 * Shows a four-column grid of search entries under one header, where entries can be opened,
 * dragged into a new order and kept in that order. initItems builds the list from the stored
 * titles, or from a resource array when nothing is stored. setupRecycler binds that list to a
 * SectionedAdapter with drag support. onPause writes the adapter's current non-header titles back
 * under the same key, so the next initItems rebuilds the list in the dragged order. The root view
 * is kept and reused each time onCreateView runs.
 */
package app.order2;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.NewMainActivity;

import app.model.ReportItem;
import app.report.SectionedAdapter;
import app.util.PreferenceStore;
import app.util.RecyclerItemTouchListener;
import app.util.SwipeCallback;
import app.util.VibrateUtil;
import views.ItemPaddingDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillSearchFragment extends ToolbarFragment {
	private RecyclerView recyclerView;
	private View rootView;
	private Map<String,Boolean> permissions;
	private PreferenceStore preferenceStore;
	private List<ReportItem> items = new ArrayList<ReportItem>();
	private SectionedAdapter adapter;
	private android.support.v7.widget.helper.ItemTouchHelper touchHelper;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_frag_bill, container, false);
		}
		// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		initItems();
		setupRecycler();
		return rootView;
	}

	private void setupRecycler() {

		// recyclerView is null only on the first call. The decoration and touch listener are added
		// only then, so reusing the view does not stack duplicates.
		boolean firstSetup = recyclerView == null;
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        HashMap<String,Integer> hashMap = new HashMap<String, Integer>();
		hashMap.put("bottom", -1);
		hashMap.put("left", -1);
		hashMap.put("right", -1);
		hashMap.put("top", -1);
		if (firstSetup)
			recyclerView.addItemDecoration(new ItemPaddingDecoration(hashMap));	
		//布局
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),4);

		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new SectionedAdapter(getActivity());
		
		adapter.setItems(items);
		//将adapter与TouchHelper绑在一起，实现View的拖拽操作
		if (touchHelper != null)
			touchHelper.attachToRecyclerView(null);
		touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new SwipeCallback(adapter).setSwipeListener((NewMainActivity)getActivity()));
		touchHelper.attachToRecyclerView(recyclerView);
		recyclerView.setAdapter(adapter);
		if (firstSetup)
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView){
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
				ReportItem item = adapter.getItems().get(vh.getAdapterPosition());
				// Uses whatever map setPermissions last stored, which is null if it was never
				// called.
				item.open(BillSearchFragment.this,BillSearchFragment.this.permissions);
            }

            @Override
            public void onItemLongPress(RecyclerView.ViewHolder vh) {
            	// Headers cannot be dragged. Other items start a drag and vibrate for 70 ms.
            	if (!items.get(vh.getLayoutPosition()).isHeader()) {
					touchHelper.startDrag(vh);
					VibrateUtil.vibrate2(BillSearchFragment.this.getActivity(), 70L);//震动设置

				}
            }
        });

	}
	
	private void initItems(){
		preferenceStore = new PreferenceStore(getActivity(), "preferBill");
		List<String> saveBill = preferenceStore.getList("saveBill");
		// A re-created view builds the list again, so the old entries go first.
		items.clear();
		items.add(new ReportItem(-1, -1, "业务查询"));
		// An empty stored list falls back to the default array. The array chosen depends on
		// BaseApplication.isProduction().
		if (saveBill.isEmpty()) {
			saveBill = new ArrayList<String>();
			saveBill.addAll(Arrays.asList(getResources().getStringArray(BaseApplication.isProduction()?
					R.array.saas_orders_serach:R.array.orders_serach)));
		}
		for(String string:saveBill){
			items.add(new ReportItem(saveBill, 1, string));
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The adapter's order reflects any drags, and headers are skipped. Saving an empty list
		// brings back the defaults on the next load.
		List<ReportItem> newItems = adapter.getItems();
		List<String> perferTitles = new ArrayList<String>();
		for(ReportItem item:newItems){
			if(!item.isHeader())
				perferTitles.add(item.getTitle());
		}
		preferenceStore = new PreferenceStore(getActivity(), "preferBill");
		preferenceStore.putList("saveBill", perferTitles);
	}
	
	public void setPermissions(Map<String, Boolean> permissions){
		this.permissions = permissions;
	}
}
