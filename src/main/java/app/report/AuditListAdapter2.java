/*
 * Shows a list of labelled tiles. Each row takes its text from an items array, an optional count
 * from a key-to-string map filled through putValue, and an icon from a raw resource chosen by row
 * position. getView inflates a row once, keeps its three child views in a holder stored as the
 * view tag, and rebinds them on every call, so recycled rows skip the findViewById lookups.
 * setItems must be called before the list asks for getCount, because that method reads the array
 * length directly.
 */
package app.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditListAdapter2 extends BaseAdapter {
	private Context context;
	private Map<String, String> values;
	private LayoutInflater inflater;
	/**
	 * Read on each getView call. setShowNumber does not notify the list, so a change shows only
	 * when rows are next rebound.
	 */
	private boolean showNumber = true;
	private String[] items;
	public AuditListAdapter2(Context context) {
		this.context = context;
		values = new LinkedHashMap<>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return getItemText(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AuditViewHolder auditViewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.audit_list_item, parent,
					false);

			auditViewHolder = new AuditViewHolder();
			auditViewHolder.numberView = (TextView)convertView.findViewById(R.id.number);
			auditViewHolder.nameView = (TextView)convertView.findViewById(R.id.item_name);
			auditViewHolder.typeIcon = (ImageView)convertView.findViewById(R.id.purchase_type);
			// Done only on first inflation: the icon is made square at 26% of screen width, e.g. a
			// 1080 px screen gives (int) 280.8 = 280 px per side.
			RelativeLayout.LayoutParams relativeLayout = (RelativeLayout.LayoutParams) auditViewHolder.typeIcon
					.getLayoutParams();
			relativeLayout
					.width = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.26);
			relativeLayout
					.height = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.26);
			auditViewHolder.typeIcon.setLayoutParams(relativeLayout);

			convertView.setTag(auditViewHolder);
		} else {
			auditViewHolder = (AuditViewHolder) convertView.getTag();
		}

		String icoRes =BillUtils.concatSerializables("audit", (position + 1));
		// The name comes from BillUtils.concatSerializables with "audit" and the 1-based position.
		// getIdentifier returns 0 when no raw resource of that name exists, so Glide is asked to
		// load only a positive id.
		int identifier = context.getResources().getIdentifier(icoRes,
                "raw", context.getPackageName());
		if (identifier > 0) {
			com.bumptech.glide.Glide.with(context).load(identifier).into(auditViewHolder.typeIcon);
		}

		// The count is hidden when numbers are switched off or when CommonUtil.toIntOrZero gives 0
		// for the value stored under the row's text.
		if (!showNumber || CommonUtil.toIntOrZero(values.get(items[position])) == 0) {
			auditViewHolder.numberView.setVisibility(View.GONE);
		} else {
			auditViewHolder.numberView.setVisibility(View.VISIBLE);
			auditViewHolder.numberView.setText(values.get(items[position]));
			auditViewHolder.numberView.setText(values.get(items[position]));
		}
		auditViewHolder.nameView.setText(String.valueOf(items[position]));
		return convertView;
	}

	public String getItemText(int position) {
		return items[position];
	}

	public void putValue(String key, String value) {
		values.put(key, value);
		notifyDataSetChanged();
	}

	public void setShowNumber(boolean showNumber) {
		this.showNumber = showNumber;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

private class AuditViewHolder {
		TextView numberView;
		TextView nameView;
		ImageView typeIcon;
	}
}
