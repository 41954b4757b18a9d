/*
 * Holds shared map keys and acts as an empty adapter, reporting zero items and null for any item
 * or view.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class FileKeys extends BaseAdapter {
    /**
     * KEY_NAME has the same value as the name key used by the other adapters here.
     */
    public static String KEY_NAME = "name";
    public static String KEY_ARR_SENT = "arrSent";

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
