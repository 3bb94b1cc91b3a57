/*
 * Builds a fixed three-entry menu: about, help and clear cache. Titles and icons are kept in two
 * parallel lists indexed by position. Each bound row gets a click handler chosen by its position.
 * The first two rows open an activity; the third clears the cache, shows a toast and refreshes the
 * shown cache size.
 */
package www.promobile.stabilizer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import utils.common.FileUtils;
import utils.common.ToastUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.HelpActivity;
import www.promobile.stabilizer.activity.VersionActivity;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

	private Context context;
	private List<String> titles;
	private List<Drawable> icons;
	public MenuAdapter(Context context) {
		this.context = context;
		titles = new ArrayList<>();
		icons = new ArrayList<>();
		// The order of the adds fixes the positions that bindMenuItem switches on: 0 is about, 1
		// is help, 2 is clear cache. The titles and icons lists must stay in the same order.
		titles.add(context.getString(R.string.about));
		titles.add(context.getString(R.string.help));
		titles.add(context.getString(R.string.clear_cache));
		icons.add(context.getResources().getDrawable(R.drawable.ic_info_outline_black_24dp));
		icons.add(context.getResources().getDrawable(R.drawable.ic_help_outline_black_24dp));
		icons.add(context.getResources().getDrawable(R.drawable.ic_clear_all_black_24dp));
	}

	@Override
	public int getItemCount() {
		return titles.size();
	}

	@Override
	public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(MenuViewHolder holder, int position) {
		bindMenuItem(holder, position);
	}

	public class MenuViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;
		TextView cacheSizeText;
		ImageView icon;
		LinearLayout root;

		public MenuViewHolder(View v) {
			super(v);
			titleText = (TextView) v.findViewById(R.id.tv_my_item);
			cacheSizeText = (TextView) v.findViewById(R.id.tv_cache_size);
			icon = (ImageView) v.findViewById(R.id.iv_my_item);
			root = (LinearLayout) v.findViewById(R.id.ll_my_item);
		}
	}

	public void bindMenuItem(final MenuViewHolder holder, final int position) {
		holder.titleText.setText(titles.get(position));
		holder.icon.setImageDrawable(icons.get(position));
		// Only the clear-cache row shows the cache size, computed from the app's cache directory.
		// If reading the size throws, the stack trace is printed and the text is left unchanged.
		if(position == 2) {
			holder.cacheSizeText.setVisibility(View.VISIBLE);
			try {
				holder.cacheSizeText.setText(FileUtils.getFormattedSize(context.getCacheDir()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch uses the position captured at bind time. This matches the tapped row
				// because the three items never move.
				switch (position) {
				case 0:
					context.startActivity(new Intent(context, VersionActivity.class));
					break;
				case 1:
					context.startActivity(new Intent(context, HelpActivity.class));
					break;
				case 2:
					// After clearing, the size is read again. If that read fails, the cache_fail
					// toast follows the cache_clear toast that was already shown.
					FileUtils.clearCache(context);
					ToastUtils.showToast(context, context.getString(R.string.cache_clear));
					try {
						holder.cacheSizeText.setText(FileUtils.getFormattedSize(context.getCacheDir()));
					} catch (Exception e) {
						ToastUtils.showToast(context, context.getString(R.string.cache_fail));
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		});
	}

	public MenuViewHolder createHolder(ViewGroup parent, int viewType) {
		return new MenuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_type, parent, false));
	}
}
