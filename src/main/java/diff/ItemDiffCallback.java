package diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.HashMap;
import java.util.List;

import app.adapters.FileKeys;

/**
 * Diffs two lists of transfer item maps: a row is the same item when its name key matches, and
 * unchanged when the whole map is equal.
 */
public class ItemDiffCallback extends DiffUtil.Callback {
    public final List<HashMap<String, Object>> oldItems;
    public final List<HashMap<String, Object>> newItems;

    public ItemDiffCallback(List<HashMap<String, Object>> oldItems, List<HashMap<String, Object>> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldName = oldItems.get(oldItemPosition).get(FileKeys.KEY_NAME);
        return oldName != null && oldName.equals(newItems.get(newItemPosition).get(FileKeys.KEY_NAME));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }
}
