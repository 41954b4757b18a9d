/*
 * Backs a list of DeviceModel rows, each showing a name, a description and a checkbox bound to the
 * model's Selected flag. Callers change the devices list through addDevice, removeDevice and
 * clear. getView binds each row and stores the row position as a string tag on its checkbox. The
 * shared checkListener parses that tag to find the model, writes the new checked state into it,
 * refreshes the list and then notifies the optional DeviceSelectListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.DeviceModel;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Called after a row's checkbox is toggled, with the model whose Selected flag has already
     * been updated.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceModel device);
    }

    public LayoutInflater inflater = null;
    public DeviceSelectListener listener;
    public List<DeviceModel> devices = new ArrayList<>();

    /**
     * One listener serves every row checkbox and finds the row only through the tag set in
     * getView, so that tag must stay the position as a decimal string; for example, tag "3"
     * selects devices.get(3).
     */
    public View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox check = (CheckBox)view;
            int pos = Integer.valueOf((String)check.getTag());
            DeviceModel dev = getItem(pos);
            dev.Selected = check.isChecked();
            // The refresh runs before the callback, so the listener sees the model already holding
            // the new state.
            notifyDataSetChanged();
            if (listener != null){
                listener.onDeviceSelected(dev);
            }
        }
    };

    public DeviceListAdapter() {
        inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Neither this nor clear calls notifyDataSetChanged, so the caller must refresh the view after
     * changing the list.
     */
    public void addDevice(DeviceModel dev){
        devices.add(dev);
    }

    public void clear(){
        devices.clear();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceModel getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Only when no recycled view is supplied is the row layout inflated, with no parent.
            view = inflater.inflate(R.layout.list_item_instance_list, null);
        }
        CheckBox selected = (CheckBox)view.findViewById(R.id.list_item_chkToSend);
        TextView nameTextview = (TextView) view.findViewById(R.id.list_item_name);
        TextView descriptionTextView = (TextView)view.findViewById(R.id.list_item_description);
        DeviceModel dev = getItem(position);
        nameTextview.setText(dev.Name);
        descriptionTextView.setText(dev.getDescription());
        // The checkbox state, tag and listener are set on every bind because a recycled view still
        // carries the values of the row it last showed.
        selected.setChecked(dev.Selected);
        selected.setTag(String.valueOf(position));
        selected.setOnClickListener(checkListener);
        return view;
    }

    public void removeDevice(DeviceModel deviceModel) {
        // Matches by DeviceModel equality and removes only the first match.
        devices.remove(deviceModel);
    }
}
