/*
 * Backs a checklist of restorable items, each a map holding a name and a selected flag. addItem
 * appends and refreshes at once, while clear leaves the refresh to the caller. getView shows the
 * name, loads an icon chosen by that name, sets the checkbox from the flag, and tags the checkbox
 * with its row position as a string. The adapter does not write the checked state back to the map;
 * that is left to clickListener, which can find the row from the tag.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RestoreListAdapter extends BaseAdapter {

	public LayoutInflater inflater = null;

	/**
	 * getView attaches this only when it is non-null, so a row bound while it is null keeps
	 * whatever listener its recycled checkbox already had.
	 */
	public View.OnClickListener clickListener;


	public ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public static String KEY_NAME = "name";
	public static String KEY_SELECTED = "selected";
	
	public RestoreListAdapter() {
		inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(HashMap<String, Object> item) {
		items.add(item);
		notifyDataSetChanged();
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		return items.get(position);
	}
	
	public void clear() {
		items.clear();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;

		//if convert view is null, we will inflate
		if(view==null) {
			// Inflates a new row, with no parent, only when no recycled view is supplied.
			view = inflater.inflate(R.layout.list_item_restore_capability, null);
		}
		
		final CheckBox itemCheckboxToRestore = (CheckBox)view.findViewById(R.id.list_item_chkToSend);
		final ImageView itemImageview = (ImageView) view.findViewById(R.id.list_item_imgIcon);
		final TextView itemTextLayoutName = (TextView) view.findViewById(R.id.list_item_name);
		
		HashMap<String, Object> map = items.get(position);

		String userName = (String) map.get(KEY_NAME);
		itemTextLayoutName.setText(userName);
		AppUtils.loadImage(userName, itemImageview);

		// The stored flag is converted with AppUtils.toBoolean before setting the checkbox.
		Boolean checked = Boolean.valueOf(AppUtils.toBoolean(map.get(KEY_SELECTED)));
		itemCheckboxToRestore.setChecked(checked);

		// The tag is reset on every bind so a recycled checkbox reports its current row; for
		// example, "4" points to items.get(4).
		itemCheckboxToRestore.setTag(String.valueOf(position));

		if (clickListener != null) {
			itemCheckboxToRestore.setOnClickListener(clickListener);
		}
		
		return view;
	}
}
