/*
 * Backs a grid of transfer categories, where each cell is a HashMap read through the KEY_
 * constants. Rows come in through addItem, which also records the name in names and posts
 * notifyDataSetChanged to the app's worker handler. getView binds each map to a recycled holder
 * and tags the cell layout with its position, so itemClickListener can find the same map again.
 * The adapter never writes KEY_SELECTED itself: a tap only reports the item and the flipped
 * selection flag to OnItemSelectionListener, and the map changes only if that listener changes it.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.transfer2.CategoryList;
import app.transfer2.SenderSession;

import app.sync.ViewUtils;

public class CapabilityGridAdapter extends BaseAdapter {

    /**
     * Assigned in the constructor from the given context's inflater service; getView inflates
     * every new cell with it.
     */
    public LayoutInflater inflater = null;

    /**
     * Grid rows in display order, so a row's index here is the position getView and
     * itemClickListener use; names is kept parallel by addItem and cleared with it in clearItems.
     */
    public ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    public List<String> names = new ArrayList<String>();
    public ArrayList<HashMap<String, Object>> subItems = new ArrayList<>();

    /**
     * getView reads this list only through its size, in the Files branch.
     */
    public ArrayList<HashMap<String, Object>> groupItems = new ArrayList<>();
    public static String KEY_PERMISSION = "permission";
    public static String KEY_NAME = "name";
    public static String KEY_SELECTED = "selected";
    public static String KEY_DONE = "done";
    public static String KEY_WAITING = "waiting";
    public static String KEY_SPACE_REQUIRED = "spaceRequired";
    public static String KEY_ESTIMATED_TIME = "estimatedTime";

    /**
     * itemClickListener skips the call when this is null, but onSubFilesClick calls it directly,
     * so it must be set before a sub-files button can be tapped.
     */
    public OnItemSelectionListener listener;

    public CapabilityGridAdapter(Context context) {
        // Check listeners for sub and group items; created but never attached.
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) (view);
                String[] parts = ((String) cb.getTag()).split("-");
                int groupPosition = Integer.valueOf(parts[0]);
                int subPosition = Integer.valueOf(parts[1]);
                HashMap<String, Object> item = subItems.get(groupPosition);
            }
        };
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) (view);
                String[] parts = ((String) cb.getTag()).split("-");
                int groupPosition = Integer.valueOf(parts[0]);
                int subPosition = Integer.valueOf(parts[1]);
                HashMap<String, Object> item = groupItems.get(groupPosition);
            }
        };
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new HashMap<>();
        new HashMap<>();
        // Uses the passed context's LayoutInflater for all later inflation.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list changes at once on the caller's thread, while the refresh runs later on
     * workerHandler. KEY_NAME is cast to String, so a non-String name throws ClassCastException; a
     * null name is stored as null and later shows as "null" through String.valueOf in getView.
     */
    public void addItem(HashMap<String, Object> hashMap) {

        items.add(hashMap);
        String groupName = (String) hashMap.get(KEY_NAME);
        names.add(groupName);

        App.getInstance().workerHandler.post(this::notifyDataSetChanged);

    }

    /**
     * Returns the live list, not a copy, so a caller's edits take effect after the next
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, Object>> getItemList() {
        return items;
    }

    /**
     * Reads the position string that getView put on the cell layout. For example, tag "3" selects
     * items.get(3); if its KEY_SELECTED is true, the listener receives onItemChecked(item, false).
     * The view must be that ConstraintLayout, or the cast fails.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConstraintLayout layout = (ConstraintLayout) view;
            int position = Integer.valueOf((String) layout.getTag());
            HashMap<String, Object> item = items.get(position);

            boolean isSelected = AppUtils.toBoolean(item.get(KEY_SELECTED));
            if (listener != null) {
                listener.onItemChecked(item, !isSelected);
            }
        }
    };

    /**
     * Cached in the inflated view's tag so a recycled cell skips the findViewById lookups.
     */
    public static class GridViewHolder {
        public ConstraintLayout layout;
        public AppCompatImageView iconView;
        public AppCompatImageView selectionView;
        public LinearLayout squareLayout;
        public AppCompatTextView nameView;
        public AppCompatTextView sizeView;
        public AppCompatImageButton subFilesButton;
        public ConstraintLayout bottomLayout;
    }

    private void onSubFilesClick(View view) {
        listener.onSubFilesRequested();
    }

    /**
     * Callback for cell taps and sub-files taps; isChecked is the state the tap asks for, not the
     * stored one.
     */
    public interface OnItemSelectionListener {

        public void onItemChecked(HashMap<String, Object> item, boolean isChecked);

        public void onSubFilesRequested();

    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Only items and names are cleared, and no refresh is posted, so the caller must call
     * notifyDataSetChanged for the grid to empty.
     */
    public void clearItems() {
        if (items != null) items.clear();
        if (names != null) names.clear();
    }

    /**
     * Ids are plain positions, which is why hasStableIds returns false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;

        // First use of a cell: inflate it, find its views once and store them in the holder.
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = inflater.inflate(R.layout.gridview_item_capability, null);
            holder.nameView = (AppCompatTextView) convertView.findViewById(R.id.list_item_lblName);
            holder.sizeView = (AppCompatTextView) convertView.findViewById(R.id.list_item_size);
            holder.iconView = (AppCompatImageView) convertView.findViewById(R.id.list_item_imgIcon);
            holder.subFilesButton = (AppCompatImageButton) convertView.findViewById(R.id.btnSubFiles);
            holder.selectionView = (AppCompatImageView) convertView.findViewById(R.id.img_selection);
            holder.layout = (ConstraintLayout) convertView.findViewById(com.google.android.material.R.id.layout);
            holder.bottomLayout = (ConstraintLayout) convertView.findViewById(R.id.bottomLayout);
            holder.squareLayout = (LinearLayout) convertView.findViewById(R.id.squareLayout);

            // LayoutParams margins are in pixels, so these 15s do not scale with screen density;
            // they are set once per inflated view.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.bottomLayout.getLayoutParams();
            params.leftMargin = 15;
            params.rightMargin = 15;
            holder.bottomLayout.setLayoutParams(params);

            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Binding runs on every call, because a recycled cell may still show another row's data.
        HashMap<String, Object> mapGroup = items.get(position);
        String groupName = String.valueOf(mapGroup.get(KEY_NAME));
        AppUtils.loadImage(groupName, holder.iconView);

        // A row with no size string shows empty text.
        String sizeMsg = (String) mapGroup.get(KEY_SPACE_REQUIRED);
        if (sizeMsg == null) {
            sizeMsg = "";
        }

        // Only the Files category gets the sub-files button and drives its box from KEY_SELECTED;
        // every other category takes the else branch.
        if (groupName.equals(CategoryList.filesType)) {
            holder.nameView.setText(CategoryList.getLocalizedName(groupName));
            holder.subFilesButton.setVisibility(View.VISIBLE);
            Boolean chkSelected = AppUtils.toBoolean(mapGroup.get(KEY_SELECTED));
            if (chkSelected) {
                holder.selectionView.setVisibility(View.VISIBLE);
                holder.selectionView.setVisibility(View.GONE);
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, chkSelected);
            } else {
                holder.selectionView.setVisibility(View.GONE);
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, chkSelected);
            }
            // The position is stored as a String because itemClickListener casts the tag to String
            // before parsing it.
            holder.layout.setTag(String.valueOf(position));
            holder.layout.setOnClickListener(itemClickListener);

            holder.sizeView.setText(sizeMsg);

            if (groupItems.size() == 0 && groupName.equals(CategoryList.contactsType)) {
                holder.selectionView.setVisibility(View.GONE);
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, false);
            }
            // In trial mode the cell always looks unselected, whatever KEY_SELECTED holds.
            if (SenderSession.getInstance().isTrialMode()) {
                holder.selectionView.setVisibility(View.GONE);
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, false);
            }
        } else {
            // Non-Files categories hide the sub-files button and selection image, then set the box
            // from KEY_SELECTED.
            holder.subFilesButton.setVisibility(View.GONE);
            holder.selectionView.setVisibility(View.GONE);
            ViewUtils.setCategoryBoxSelected(holder.squareLayout, false);
            holder.nameView.setText(CategoryList.getLocalizedName(groupName));
            holder.sizeView.setText(sizeMsg);
            Boolean chkSelected = AppUtils.toBoolean(mapGroup.get(KEY_SELECTED));

            if (chkSelected) {
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, true);
            } else {
                holder.selectionView.setVisibility(View.GONE);
                ViewUtils.setCategoryBoxSelected(holder.squareLayout, false);
            }
            holder.layout.setTag(String.valueOf(position));
            holder.layout.setOnClickListener(itemClickListener);
        }

        // Set on every bind, replacing the recycled cell's earlier lambda.
        holder.subFilesButton.setOnClickListener(view -> onSubFilesClick(view));


        return convertView;
    }

    /**
     * Ids equal positions, which shift when rows are added or cleared.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
