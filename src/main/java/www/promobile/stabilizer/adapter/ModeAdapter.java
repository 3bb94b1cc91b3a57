/*
 * Supplies the capture modes to an AdapterView, each row showing an icon beside a localized name.
 * The icons and names come from two parallel lists filled in the constructor.
 */
package www.promobile.stabilizer.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.promobile.stabilizer.R;

/**
 * 模式的适配器
 */

public class ModeAdapter extends BaseAdapter {

    List<String> modeNames = new ArrayList<>();
    List<Integer> modeIcons = new ArrayList<>();
    public Context context;

    public ModeAdapter(Context context) {
        this.context = context;
        modeNames.add(context.getString(R.string.take_photo));
        modeNames.add(context.getString(R.string.take_video));
        modeNames.add(context.getString(R.string.time_lapse));
        modeIcons.add(R.drawable.icon_xiangji);
        modeIcons.add(R.drawable.icon_shexiang);
        modeIcons.add(R.drawable.icon_yanshipaizhao);
        // Slow motion is added only on API 21 (Lollipop) and later, so there are four modes there
        // and three on older devices. The two lists stay the same length either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modeNames.add(context.getString(R.string.slow_motion));
            modeIcons.add(R.drawable.icon_mandongzuo);
        }
    }

    @Override
    public int getCount() {
        return modeNames.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the boxed position itself, not the mode name.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            // Recycled views are reused, but the icon and text views are looked up again on every
            // call because no holder is kept.
            convertView= LayoutInflater.from(context).inflate(R.layout.item_mode,null);
        }
        ImageView imageView= (ImageView) convertView.findViewById(R.id.iv_mode);
        TextView textView= (TextView) convertView.findViewById(R.id.tv_mode);
        imageView.setImageResource(modeIcons.get(position));
        textView.setText(modeNames.get(position));
        return convertView;
    }
}
