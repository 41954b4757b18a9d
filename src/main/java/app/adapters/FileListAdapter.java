/*
 * Backs an expandable list where each group is a transfer-category map and the Files group's
 * children are file-type maps. Groups arrive through addGroup, which keeps names in step and posts
 * notifyDataSetChanged to the worker handler. Child counts come from the by-name maps, child rows
 * from fileChildren, and getChild from the numbered childrenType lists, so whoever fills children
 * must keep these collections consistent with each other. Checkbox taps carry positions in their
 * tags back to OnItemCheckListener, and the adapter itself never writes selection state.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.transfer2.CategoryList;
import app.transfer2.SenderSession;

public class FileListAdapter extends BaseExpandableListAdapter {

    /**
     * Assigned in the constructor from App.getContext(), not from a passed context.
     */
    public LayoutInflater inflater = null;

    public ArrayList<HashMap<String, Object>> groups = new ArrayList<>();
    /**
     * getChild picks one of these five lists by group position 0 to 4.
     */
    public ArrayList<HashMap<String, Object>> childrenType0 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> childrenType1 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> childrenType2 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> childrenType3 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> childrenType4 = new ArrayList<>();
    /**
     * Child lists keyed by group name; getChildrenCount uses them for every group except contacts.
     */
    public HashMap<String, ArrayList<HashMap<String, Object>>> childrenByName = new HashMap<>();
    public List<String> names = new ArrayList<String>();
    /**
     * Child rows indexed by child position, read by getChildView and childCheckListener for the
     * Files group.
     */
    public ArrayList<HashMap<String, Object>> fileChildren = new ArrayList<>();
    /**
     * Child lists keyed by group name, used by getChildrenCount only for the contacts group.
     */
    public HashMap<String, ArrayList<HashMap<String, Object>>> fileChildrenByName =
            new HashMap<String, ArrayList<HashMap<String, Object>>>();

    /**
     * getGroupView reads this list only through its size.
     */
    public ArrayList<HashMap<String, Object>> capabilities = new ArrayList<>();
    public static String KEY_NAME = "name";
    public static String KEY_SELECTED = "selected";
    public static String KEY_DONE = "done";
    public static String KEY_WAITING = "waiting";
    public static String KEY_SPACE_REQUIRED = "spaceRequired";
    /**
     * May be null; both check listeners skip the callback when it is.
     */
    public OnItemCheckListener listener;

    public FileListAdapter() {
        // Child listener over the capabilities list; created but never attached.
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox) (view);
                String[] parts = ((String) cb.getTag()).split("-");
                int childPosition = Integer.valueOf(parts[0]);

                int groupPosition = Integer.valueOf(parts[1]);
                HashMap<String, Object> item = capabilities.get(childPosition);
                if (listener != null) {
                    listener.onSubItemChecked(item, cb.isChecked(), childPosition, groupPosition);
                }
            }
        };
        inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Same contract as the grid adapter: the list changes now and the refresh runs later on
     * workerHandler. A non-String KEY_NAME throws ClassCastException.
     */
    public void addGroup(HashMap<String, Object> hashMap) {


        groups.add(hashMap);
        String groupName = (String) hashMap.get(KEY_NAME);
        names.add(groupName);

        App.getInstance().workerHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * The tag is the group position string set in getGroupView. A CheckBox toggles before its
     * click listener runs, so isChecked() already gives the new state; unlike the grid adapter, no
     * negation is needed.
     */
    public View.OnClickListener groupCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox cb = (CheckBox) (view);
            int groupPosition = Integer.valueOf((String) cb.getTag());
            HashMap<String, Object> item = groups.get(groupPosition);
            if (listener != null) {
                listener.onItemChecked(item, cb.isChecked());
            }
        }
    };

    /**
     * The tag holds "child-group". For example, "2-0" gives childPosition 2 and groupPosition 0,
     * and the item always comes from fileChildren, whatever the group.
     */
    public View.OnClickListener childCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CheckBox cb = (CheckBox) (view);
            String[] parts = ((String) cb.getTag()).split("-");
            int childPosition = Integer.valueOf(parts[0]);

            int groupPosition = Integer.valueOf(parts[1]);
            HashMap<String, Object> item = fileChildren.get(childPosition);
            if (listener != null) {
                listener.onSubItemChecked(item, cb.isChecked(), childPosition, groupPosition);
            }
        }
    };

    /**
     * Shared by both row layouts; child rows fill only checkBox, nameView and icon, leaving
     * sizeView and selectionView null.
     */
    public static class ListViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView nameView;
        public TextView sizeView;
        public ImageView selectionView;
    }

    /**
     * For example, (1, 3) returns childrenType1.get(3). Groups 0 to 3 throw on an out-of-range
     * child, group 4 returns null instead, and any higher group returns null.
     */
    @Override
    public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return childrenType0.get(childPosition);
        } else if (groupPosition == 1) {
            return childrenType1.get(childPosition);
        } else if (groupPosition == 2) {
            return childrenType2.get(childPosition);
        } else if (groupPosition == 3) {
            return childrenType3.get(childPosition);
        } else if (groupPosition == 4 && childrenType4.size() > childPosition) {
            return childrenType4.get(childPosition);
        } else {
            return null;
        }
    }

    /**
     * An empty list returns null, but a non-empty list still throws for an out-of-range position.
     */
    @Override
    public HashMap<String, Object> getGroup(int groupPosition) {
        if (groups.size() == 0) return null;
        return groups.get(groupPosition);
    }

    /**
     * Only groups and names are cleared; the child collections stay, and no refresh is posted.
     */
    public void clear() {
        if (groups != null) groups.clear();
        if (names != null) names.clear();
    }

    /**
     * Child ids equal child positions, so they are unique only within one group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {
        Log.v("check_error", "in getChildView");
        ListViewHolder holder;
        // First use of a child row: inflate the file-row layout and cache its three views.
        if (view == null) {
            holder = new ListViewHolder();
            view = inflater.inflate(R.layout.list_item_files, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.list_item_chkToSend);
            holder.nameView = (TextView) view.findViewById(R.id.list_item_name);
            holder.icon = (ImageView) view.findViewById(R.id.list_item_imgIcon);
            view.setTag(holder);
        } else {
            holder = (ListViewHolder) view.getTag();
        }

        HashMap<String, Object> group = groups.get(groupPosition);
        String groupName = (String) group.get(KEY_NAME);

        // Only the Files group binds child content; for other groups the row is returned as
        // inflated or as last bound.
        if (groupName.equals(CategoryList.filesType)) {

            HashMap<String, Object> child = fileChildren.get(childPosition);
            String name = (String) (child.get(KEY_NAME));
            AppUtils.loadImage(name, holder.icon);

            // Only these five document-type names get a usable checkbox; any other name keeps an
            // INVISIBLE one that still takes layout space.
            if (name.equals(".pdf") || name.equals(".txt") || name.equals(".doc(x)") || name.equals(".ppt(x)") || name.equals(
                    ".xls(x)")) {
                holder.nameView.setText(name);
                holder.checkBox.setVisibility(View.VISIBLE);


                Boolean childSelected = AppUtils.toBoolean(child.get(KEY_SELECTED));
                holder.checkBox.setChecked(childSelected);
                // Builds the "child-group" tag. Child 2 of group 0 gives "2-0", which
                // childCheckListener splits back on "-".
                String childCheckBox = "";
                childCheckBox += childPosition + "-" + groupPosition;
                holder.checkBox.setTag(String.valueOf(childCheckBox));
                holder.checkBox.setOnClickListener(childCheckListener);
            } else {
                holder.nameView.setText(name);
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

        }

        return view;
    }

    /**
     * The contacts group looks in fileChildrenByName and the rest in childrenByName, both keyed by
     * group name. A missing map or entry gives 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        HashMap<String, Object> capability = groups.get(groupPosition);
        String name = (String) capability.get(KEY_NAME);

        if (name.equals(CategoryList.contactsType)) {

            if (fileChildrenByName == null) return 0;
            if (fileChildrenByName == null) return 0;
            ArrayList childrenArr = (ArrayList) fileChildrenByName.get(name);
            if (childrenArr == null) return 0;
            return childrenArr.size();

        } else {
            if (childrenByName == null) return 0;
            int size = 0;
            // A missing entry throws on the cast result, and the empty catch leaves size at 0.
            try {
                size = ((ArrayList) childrenByName.get(name)).size();
            } catch (Exception e) {
            }
            return size;
        }
    }

    @Override
    public int getGroupCount() {
        Log.v("check_error", "mapArrayList.size() = " + groups.size());
        return groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View view, ViewGroup parent) {
        ListViewHolder holder;

        // First use of a group row: inflate the capability layout and cache all five views.
        if (view == null) {
            holder = new ListViewHolder();
            view = inflater.inflate(R.layout.list_item_capability, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.list_item_chkToSend);
            holder.icon = (ImageView) view.findViewById(R.id.list_item_imgIcon);
            holder.nameView = (TextView) view.findViewById(R.id.list_item_name);
            holder.sizeView = (TextView) view.findViewById(R.id.list_item_size);
            holder.selectionView = (ImageView) view.findViewById(R.id.img_selection);
            view.setTag(holder);
        } else {
            holder = (ListViewHolder) view.getTag();

        }
        // Rebinds every field on each call, because group rows are recycled.
        HashMap<String, Object> mapGroup = groups.get(groupPosition);
        String groupName = (String) mapGroup.get(KEY_NAME);
        AppUtils.loadImage(groupName, holder.icon);

        // A group with no size string shows empty text.
        String sizeMsg = (String) mapGroup.get(KEY_SPACE_REQUIRED);
        if (sizeMsg == null) {
            sizeMsg = "";
        }

        // The Files group's checkbox carries its position for groupCheckListener, and its
        // selection image starts visible until the checks below hide it.
        if (groupName.equals(CategoryList.filesType)) {
            holder.nameView.setText(groupName);
            Boolean chkSelected = AppUtils.toBoolean(mapGroup.get(KEY_SELECTED));
            holder.checkBox.setChecked(chkSelected);
            holder.checkBox.setTag(String.valueOf(groupPosition));
            holder.checkBox.setOnClickListener(groupCheckListener);
            holder.selectionView.setVisibility(View.VISIBLE);
            if (groupName.equals(CategoryList.contactsType)) {
                holder.sizeView.setText("");
            } else {
                holder.sizeView.setText(sizeMsg);
            }

            Log.v("check_error", "size = "+ capabilities.size());
            Log.v("check_error", "capability name = "+ groupName);
            if(capabilities.size() == 0 && groupName.equals(CategoryList.contactsType)){
                holder.selectionView.setVisibility(View.GONE);
            }
            else {
                Log.v("check_error", "isExpanded = "+ isExpanded);
            }


            // Trial mode always hides the selection image.
            if (SenderSession.getInstance().isTrialMode()) {
                holder.selectionView.setVisibility(View.GONE);
            }
        } else {
            // Other groups hide the selection image. Known capabilities show no size, so a
            // calendarsType group gets "" while an unknown name shows its KEY_SPACE_REQUIRED text.
            holder.selectionView.setVisibility(View.GONE);
            holder.nameView.setText(groupName);
            if (isKnownCapability(groupName)) {
                holder.sizeView.setText("");
            } else {
                holder.sizeView.setText(sizeMsg);
            }
            Boolean chkSelected = AppUtils.toBoolean(mapGroup.get(KEY_SELECTED));

            holder.checkBox.setChecked(chkSelected);
            holder.checkBox.setTag(String.valueOf(groupPosition));
            holder.checkBox.setOnClickListener(groupCheckListener);
        }
        return view;
    }

    /**
     * Rebuilds the list of eight names on each call and matches with equals, so only an exact name
     * returns true.
     */
    public final boolean isKnownCapability(String capability) {
        ArrayList<String> list = new ArrayList<>();
        list.add(CategoryList.contactsType);
        list.add(CategoryList.calendarsType);
        list.add(CategoryList.callLogType);
        list.add(CategoryList.applicationsType);
        list.add(CategoryList.smsType);
        list.add(CategoryList.mmsType);
        list.add(CategoryList.settingsType);
        list.add(CategoryList.bookmarksType);

        if (list.contains(capability)) {
            return true;
        }
        return false;
    }

    /**
     * Group ids equal positions, matching hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * onSubItemChecked receives the child and group positions decoded from the checkbox tag.
     */
    public interface OnItemCheckListener {

        public void onItemChecked(HashMap<String, Object> item, boolean isChecked);

        public void onSubItemChecked(HashMap<String, Object> item, boolean isChecked, int childPostion, int grouPosition);

    }

}
