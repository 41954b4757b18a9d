package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.hi.data.transfer.client.R;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The progress list of a cloud backup or restore (App.contactCache): one row per category, a map
 * read through FileListAdapter's KEY_NAME, KEY_WAITING and KEY_DONE. A row shows a spinner while
 * its category is under way and a tick once it is done.
 */
public class BackupListAdapter extends PlaceholderAdapter {

    public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(HashMap<String, Object> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** Marks the category's row as under way (done false) or done. */
    public void setState(String category, boolean done) {
        for (HashMap<String, Object> item : items) {
            if (category.equals(item.get(FileListAdapter.KEY_NAME))) {
                item.put(FileListAdapter.KEY_WAITING, String.valueOf(false));
                item.put(FileListAdapter.KEY_DONE, String.valueOf(done));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_backup_progress, parent, false);
        }
        HashMap<String, Object> item = items.get(position);
        String name = (String) item.get(FileListAdapter.KEY_NAME);
        ((TextView) view.findViewById(R.id.list_item_name)).setText(name);
        AppUtils.loadImage(name, (ImageView) view.findViewById(R.id.list_item_imgIcon));

        boolean waiting = AppUtils.toBoolean(item.get(FileListAdapter.KEY_WAITING));
        boolean done = AppUtils.toBoolean(item.get(FileListAdapter.KEY_DONE));
        view.findViewById(R.id.list_item_progress).setVisibility(!waiting && !done ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.img_selection).setVisibility(done ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
