/*
 * Lists d entries taken from a_2 as text rows, each with a radio button; only the row at
 * selectedIndex is checked.
 */
package www.promobile.stabilizer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seu.magicfilter.a.a_2;
import com.seu.magicfilter.e.d;

import java.util.List;

import www.promobile.stabilizer.R;

/**
 * 分辨率的适配器
 */

public class ResolutionAdapter extends BaseAdapter {

    private Context context;
    private List<d> items;
    private int selectedIndex;

    public ResolutionAdapter(Context context,int type){
        this.context=context;
        // Type 0 loads the list from a_2.j(); any other value loads it from a_2.i().
        if (type==0){
            this.items=a_2.j();
        }else {
            this.items = a_2.i();
        }
    }

    /**
     * Only the field changes here. The radio buttons update the next time rows are drawn, for
     * example after notifyDataSetChanged.
     */
    public void  setSelectedIndex(int selectedIndex){
        this.selectedIndex=selectedIndex;
    }
    @Override
    public int getCount() {
       return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_resolution,null);
        }
        TextView textView= (TextView) convertView.findViewById(R.id.tv_reso);
        textView.setText(items.get(position).toString());
        RadioButton radioButton= (RadioButton) convertView.findViewById(R.id.rb_select);
        // selectedIndex defaults to 0, so the first row is checked until a caller sets it. Each
        // bind sets the checked state explicitly so that a recycled row does not keep an old
        // check.
        if (selectedIndex==position){
            radioButton.setChecked(true);
        }else {
            radioButton.setChecked(false);
        }
        return convertView;
    }
}
