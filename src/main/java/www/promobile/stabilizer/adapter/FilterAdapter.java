/*
 * Shows an array of b_2 filters in a RecyclerView and keeps track of one selected row. Each row
 * gets a thumbnail, a name and a color resource looked up through FilterResources. A tap on a
 * different row moves the selection, rebinds the old and new rows, and passes the chosen filter to
 * the registered listener.
 */
package www.promobile.stabilizer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seu.magicfilter.c.c.b_2;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.f.FilterResources;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder>{

	private Context context;
	private b_2[] filters;
	/**
	 * Index of the highlighted row. It starts at 0, so the first filter is marked before any tap.
	 */
	private int selectedPosition = 0;
	private OnFilterSelectedListener listener;
	
	public FilterAdapter(Context context, b_2[] values) {
		super();
		this.filters = values;
		this.context = context;
	}
	@Override
	public int getItemCount() {
		// A null array is treated as an empty list.
		return filters == null ? 0 : filters.length;
	}
	@Override
	public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent,viewType);
	}
	@Override
	public void onBindViewHolder(FilterViewHolder holder, int position) {
		bindFilter(holder, position);
	}
	
	public void bindFilter(FilterViewHolder holder, final int position) {
		holder.thumbImage.setImageResource(FilterResources.getFilterThumb(filters[position]));
		holder.nameText.setText(FilterResources.getFilterName(filters[position]));
		holder.nameText.setBackgroundColor(context.getResources().getColor(FilterResources.getFilterColor(filters[position])));
		// The selected row shows the mark and a background in the filter's own color at 30%
		// opacity.
		if(position == selectedPosition) {
			holder.selectedMark.setVisibility(View.VISIBLE);
			holder.selectedBackground.setBackgroundColor(context.getResources().getColor(FilterResources.getFilterColor(filters[position])));
			holder.selectedBackground.setAlpha(0.3f);
		}else{
			holder.selectedMark.setVisibility(View.GONE);
		}
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected does nothing. For example, with row 2
				// selected, tapping row 5 sets selectedPosition to 5 and rebinds rows 2 and 5,
				// which moves the mark.
				if(selectedPosition != position) {
					int oldPosition = selectedPosition;
					selectedPosition = position;
					notifyItemChanged(oldPosition);
					notifyItemChanged(position);
					// The listener is called without a null check, so it must be set through
					// setOnFilterSelectedListener before any row can be tapped.
					listener.onFilterSelected(filters[position]);
				}
			}
		});
	}

	public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}
	
	public interface OnFilterSelectedListener {
		public void onFilterSelected(b_2 filter);
	}
	
	class FilterViewHolder extends RecyclerView.ViewHolder {
		FrameLayout root;
		ImageView thumbImage;
		TextView nameText;
		FrameLayout selectedMark;
		View selectedBackground;

		public FilterViewHolder(View itemView) {
			super(itemView);
		}
	}
	public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
		// The view is inflated against the parent but not attached, so it takes the parent's
		// layout parameters and RecyclerView adds it itself.
		View v = LayoutInflater.from(context).inflate(R.layout.filter_item_layout, parent, false);
		FilterViewHolder holder = new FilterViewHolder(v);
		holder.thumbImage = (ImageView) v.findViewById(R.id.filter_thumb_image);
		holder.nameText = (TextView) v.findViewById(R.id.filter_thumb_name);
		holder.root = (FrameLayout) v.findViewById(R.id.filter_root);
		holder.selectedMark = (FrameLayout) v.findViewById(R.id.filter_thumb_selected);
		holder.selectedBackground = v.findViewById(R.id.filter_thumb_selected_bg);
		return holder;
	}
}
