/*
 * Shows a checkable list of ReportItem rows in a RecyclerView. Rows of type -1 are section titles
 * with a select-all box, and every other row is an item with a name, an icon and its own check
 * box. getItemViewType splits rows into the two ItemType ordinals, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it and attaches click handlers. Those handlers flip
 * the checked state kept on the ReportItem objects themselves. With a GridLayoutManager, titles
 * span the full row while items take one cell each; setRows must be called first, since
 * getItemCount reads the list directly.
 */
package app.report;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ReportItem;
import com.bumptech.glide.Glide;
import com.fensatra.t1fx.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List<ReportItem> rows;
	private Map<String, String> checkStates;
	private String[] labels;

	public GroupedListAdapter(Context context) {
		this.context = context;
	}
	@Override
	public int getItemCount()
	{
		return rows.size();
	}
	@Override
	public int getItemViewType(int position) {
		// The type -1 test alone tells titles from items, and it drives both the layout inflated
		// and the span size in a grid.
		return rows.get(position).getType() == -1 ? ItemType.ITEM_TYPE_TITLE
				.ordinal() : ItemType.ITEM_TYPE_MODEL.ordinal();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder = null;
		if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal()) {
			View root = LayoutInflater
					.from(parent.getContext()).inflate(
							R.layout.model_header_layout, parent, false);
			holder = new TitleViewHolder(root);
		} else if (viewType == ItemType.ITEM_TYPE_MODEL.ordinal()) {
			View root = LayoutInflater
					.from(parent.getContext()).inflate(
							R.layout.list_item, parent, false);
			holder = new ModelViewHolder(root);
		}
		// getItemViewType returns only the two ItemType ordinals handled above, so one of the
		// branches always assigns holder.
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final ReportItem Item = rows.get(position);
		if (holder instanceof ModelViewHolder) {
			((ModelViewHolder) holder).nameView.setText(Item.getTitle());
			RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) ((ModelViewHolder) holder).iconView
					.getLayoutParams();
			// The icon is squared to 8% of screen width on every bind, e.g. 1080 px gives (int)
			// 86.4 = 86 px.
			relativeLayout
					.width = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.08);
			relativeLayout
					.height = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.08);
			((ModelViewHolder) holder).iconView.setLayoutParams(relativeLayout);
			int iconRes = Item.getIconRes(context);
			// A getIconRes result of 0 or less skips the Glide load.
			if (iconRes > 0) {
				Glide.with(context).load(iconRes)
						.into(((ModelViewHolder) holder).iconView);
			}
			
			Item.bindCheckBox(((ModelViewHolder) holder).checkBox);
			((ModelViewHolder) holder).checkBox
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// The position is read at click time with getAdapterPosition rather
							// than the bound position, so the toggle hits the right row after rows
							// above it are inserted or removed. The check box and the whole row
							// flip the same flag.
							boolean isChecked = rows.get(
									((ModelViewHolder) holder).getAdapterPosition())
									.isChecked();
							rows.get(((ModelViewHolder) holder).getAdapterPosition())
									.setChecked(!isChecked);
						}
					});

			((ModelViewHolder) holder).itemView
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							boolean isChecked = rows.get(
									((ModelViewHolder) holder).getAdapterPosition())
									.isChecked();
							rows.get(((ModelViewHolder) holder).getAdapterPosition())
									.setChecked(!isChecked);
						}
					});
		} else if (holder instanceof TitleViewHolder) {
			((TitleViewHolder) holder).titleView.setText(Item.getTitle());
			((TitleViewHolder) holder).itemView.setTag(position);
			Item.bindCheckBox(((TitleViewHolder) holder).selectAllBox);
			((TitleViewHolder) holder).selectAllBox
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// Same click-time lookup as the item rows, since the position captured
							// at bind time may be stale.
							int position = ((TitleViewHolder) holder)
									.getAdapterPosition();
							final ReportItem Item2 = rows
									.get(position);
							boolean isChecked = !Item2.isChecked();
							Item2.setChecked(isChecked);
							// 同步设置与下一条同类型的所有条目
							if (position + 1 < rows.size()) {
								// The group is found from the type of the row right after the
								// title, and every row in the whole list with that type gets the
								// new state, not only those up to the next title. For example, a
								// title at 0 with row 1 of type 3 checks or clears all type-3
								// rows. A title at the end of the list toggles only itself.
								ReportItem nextItem = rows
										.get(position + 1);
								for (ReportItem s : rows) {
									if (s.getType() == nextItem
											.getType()) {
										s.setChecked(isChecked);
									}
								}
							}

						}
					});
		}

	}

	public void setRows(List<ReportItem> Items) {
		this.rows = Items;
		checkStates = new HashMap<>();
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			final GridLayoutManager gridManager = ((GridLayoutManager) layoutManager);
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				public int getSpanSize(int position) {
					// Title rows span all columns, so each section starts on its own line; items
					// take a single span.
					return getItemViewType(position) == ItemType.ITEM_TYPE_TITLE
							.ordinal() ? gridManager.getSpanCount() : 1;
				}
			});
		}

	}

	public enum ItemType {
		ITEM_TYPE_TITLE, ITEM_TYPE_MODEL
	}

	class TitleViewHolder extends RecyclerView.ViewHolder {
		private View itemView;
		private TextView titleView;
		private CheckBox selectAllBox;

		public TitleViewHolder(View view) {
			super(view);
			this.itemView = view;
			titleView = (TextView) view.findViewById(R.id.head_title);
			selectAllBox = (CheckBox) view.findViewById(R.id.cb_all);
		}
	}

	class ModelViewHolder extends RecyclerView.ViewHolder {
		private View itemView;
		private TextView nameView;
		private ImageView iconView;
		private CheckBox checkBox;

		public ModelViewHolder(View view) {
			super(view);
			this.itemView = view;
			nameView = (TextView) view.findViewById(R.id.tv);
			checkBox = (CheckBox) view.findViewById(R.id.cb);
			iconView = (ImageView) view.findViewById(R.id.img);
		}
	}
}
