/*
 * Shows one row per DeviceInfo with its name, three version numbers, factory text and, on the
 * first row only, its use time. Rows are recycled through a view holder kept in the view's tag, so
 * every field is rewritten on each bind. Tapping the title opens or closes a detail section.
 * Tapping the state control asks the hosting UpgradeActivity to upgrade the matching device.
 */
package www.promobile.stabilizer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.List;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.UpgradeActivity;
import www.promobile.stabilizer.bean.DeviceInfo;
import www.promobile.stabilizer.version.VersionManager;

public class DeviceInfoAdapter extends BaseAdapter {

    List<DeviceInfo> devices;
    Context context;
    UpgradeActivity activity;

    public DeviceInfoAdapter(Context context, List<DeviceInfo> devices){
        this.devices = devices;
        this.context = context;
        // The cast requires the context to be an UpgradeActivity; any other Context throws
        // ClassCastException when the adapter is constructed.
        this.activity = (UpgradeActivity) context;
    }

    // 版本号的转化
    private String formatVersion(int version){
        String temp = String.format("%08x",version);
        BigInteger b1 = new BigInteger(temp.substring(0,2),16);
        BigInteger b2 = new BigInteger(temp.substring(2,4),16);
        BigInteger b3 = new BigInteger(temp.substring(4,6),16);
        BigInteger b4 = new BigInteger(temp.substring(6),16);
        temp = String.format("%s.%s.%s.%s",b1,b2,b3,b4);
        return temp;
    }
    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the row's position, so ids do not follow an item when the list
        // changes.
        return i;
    }

    @SuppressLint("WrongConstant")
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        DeviceInfoViewHolder holder;
        if(view == null){
            holder = new DeviceInfoViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.device_detail_item, null);
            holder.imuVersionValue = (TextView) view.findViewById(R.id.textView_imu_ver_value);
            holder.imuTitle = (TextView) view.findViewById(R.id.textView_imu_title);
            holder.imuState = (TextView) view.findViewById(R.id.textView_imu_state);
            holder.manufacturerValue = (TextView)view.findViewById(R.id.textView_man_value);
            holder.newVersionValue = (TextView)view.findViewById(R.id.textView_new_value);
            holder.bootValue = (TextView)view.findViewById(R.id.textView_boot_value);
            holder.useTimeValue = (TextView) view.findViewById(R.id.textView_use_time_value);
            holder.moreDetail = (LinearLayout) view.findViewById(R.id.more_detail);
            holder.useTimeLayout = (LinearLayout) view.findViewById(R.id.linear_use_time);
            // The holder is stored in the tag so that later calls with a recycled view skip the
            // findViewById lookups.
            view.setTag(holder);
        }else{
            holder = (DeviceInfoViewHolder) view.getTag();
        }
        int temp = devices.get(position).getDeviceSoftVersion();
        if(temp != 0){
            String value = formatVersion(temp);
            holder.imuVersionValue.setText(value);
        }else{
            holder.imuVersionValue.setText("0");
        }

        String manufacturer = devices.get(position).getDeviceFactory();
        // When the factory is empty or null the text is cleared, so a recycled row does not keep
        // the previous device's.
        if(!"".equals(manufacturer) && manufacturer != null){
            holder.manufacturerValue.setText(manufacturer);
        } else {
            holder.manufacturerValue.setText("");
        }

        temp = devices.get(position).getDeviceNewVersion();
        if(temp != 0){
            String value = formatVersion(temp);
            holder.newVersionValue.setText(value);
        }else{
            holder.newVersionValue.setText("0");
        }

        temp = devices.get(position).getBootloader();
        if(temp != 0){
            String value = formatVersion(temp);
            holder.bootValue.setText(value);
        }else{
            holder.bootValue.setText("0");
        }
        // Only row 0 can show the use time, and only when it is non-null. Every other row hides
        // the layout so that a recycled view does not keep it.
        if (position == 0 && devices.get(position).getDeviceUseTime() !=null){
          holder.useTimeLayout.setVisibility(View.VISIBLE);
            holder.useTimeValue.setText(devices.get(position).getDeviceUseTime());
        } else {
            holder.useTimeLayout.setVisibility(View.GONE);
        }
        holder.imuTitle.setText(devices.get(position).getDeviceName());
        // A final copy of the holder is needed for the anonymous listeners. Because new listeners
        // are set on every bind, a recycled view always acts on its current row.
        final DeviceInfoViewHolder finalHolder = holder;
        holder.imuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Any state other than GONE, including INVISIBLE, is switched to GONE.
               if( finalHolder.moreDetail.getVisibility() == View.GONE)
                finalHolder.moreDetail.setVisibility(View.VISIBLE);
               else
                   finalHolder.moreDetail.setVisibility(View.GONE);
            }
        });
        holder.imuState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the list position into the device number passed to upgradeDevice. Position
                // p gives p + 1, except position 4, which gives 6: so 0 gives 1 and 3 gives 4.
                if (position !=4 ) {
                    activity.upgradeDevice(position + 1, (TextView) view);
                } else
                    activity.upgradeDevice(position + 2, (TextView) view);
                // The control stays unclickable only until the next bind, because
                // setOnClickListener in getView makes the view clickable again.
                finalHolder.imuState.setClickable(false);

            }
        });
        // The upgrade control is only made visible when the device has an update and
        // VersionManager allows updates. Otherwise it is hidden, as a recycled row may show it.
        if(this.devices.get(position).getUpdate() && VersionManager.getInstance().allowUpdate)
            holder.imuState.setVisibility(View.VISIBLE);
        else
            holder.imuState.setVisibility(View.GONE);

        return view;
    }

    private class DeviceInfoViewHolder{
        TextView imuVersionValue;
        TextView imuTitle;
        TextView imuState;
        TextView newVersionValue;
        TextView manufacturerValue;
        TextView bootValue;
        TextView useTimeValue;
        LinearLayout moreDetail;
        LinearLayout useTimeLayout;
    }
}
