/*
 * Feeds a ViewPager an effectively endless run of image pages, cycling through the first three
 * image resources in the list.
 */
package www.promobile.stabilizer.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import www.promobile.stabilizer.R;

public class SwitchPagerAdapter extends PagerAdapter {

    private List<Integer> images = new ArrayList<>();
    private LayoutInflater inflater;

    public SwitchPagerAdapter(Context context, List<Integer> images) {
        this.inflater = LayoutInflater.from(context);
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.device_switch_item, container, false);
        // Pages repeat every three positions; for example, position 7 shows images.get(1). The
        // list needs at least three entries.
        imageView.setImageResource(images.get(position % 3));
        container.addView(imageView);
        imageView.setTag(position);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page is identified by the view itself, because instantiateItem returns the ImageView
        // it adds.
        return view == object;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE makes the pager practically unbounded, so the user can keep swiping
        // forward.
        return Integer.MAX_VALUE;
    }
}
