/*
 * Supplies a grid of file-type tiles, each a map holding a name, a selected flag and an optional
 * required-space value. The constructor calls loadExtensions, which reads the app's stored name
 * list, maps pdf, txt, docx, pptx and xlsx to their CategoryList type names, and appends a final
 * "other" tile. addExtension inserts new tiles before that last tile and adds the name to the
 * stored list. It then uses the worker handler to refresh the grid, save the list and notify the
 * toggle listener. getView wires category and custom tiles to itemClickListener and the "other"
 * tile to selectAllListener, and applySizes writes per-extension sizes into each tile.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.sync.ViewUtils;
import app.transfer2.CategoryList;
import app.transfer2.SenderSession;

public class FileGridAdapter extends BaseAdapter {


	/**
	 * Receives a tile's map and the state it should switch to; the adapter does not change the
	 * map's selected value itself. addExtension calls it with a null item, true and true.
	 */
	public interface ItemToggleListener{
		void onItemToggled(HashMap<String, Object> item, boolean selected, boolean added);
	}

	public interface SelectAllListener{
		void onSelectAll();
	}

	public ItemToggleListener fileListener;
	public SelectAllListener selectAllListener;

	/**
	 * Reads the position from the tag set in getView (tag "2" means items.get(2)) and passes the
	 * negation of the tile's current selected value.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ConstraintLayout layout = (ConstraintLayout)v;
			int pos = Integer.valueOf((String)layout.getTag());
			HashMap<String, Object> item = getItem(pos);
			Boolean selected = AppUtils.toBoolean(item.get(KEY_SELECTED));
			if (fileListener != null)
				fileListener.onItemToggled(item, !selected, true);
		}
	};

	public View.OnClickListener selectAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectAllListener != null)
				selectAllListener.onSelectAll();
		}
	};

	public LayoutInflater inflater = null;
	public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds only names added through addExtension; loadExtensions and reload do not touch it.
	 */
	public ArrayList<String> extensions = new ArrayList<>();
	/**
	 * These are the keys of each tile map. KEY_OTHER is also the name of the trailing tile that
	 * getView binds to the select-all listener.
	 */
	public static String KEY_NAME = "name";
	public static String KEY_SELECTED = "selected";
	public static String KEY_SPACE_REQUIRED = "spaceRequired";
	public static String KEY_OTHER = "other";

	public FileGridAdapter() {
		inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadExtensions();
	}

	/**
	 * Returns false with no change if a tile with exactly this name exists. Otherwise it inserts
	 * the tile before the last one, which after loadExtensions is the "other" tile; for example,
	 * [pdf, other] plus "zip" gives [pdf, zip, other]. An empty list just gets the tile appended.
	 */
	public boolean addExtension(String extension){

		if (hasExtension(extension))
			return false;

		if (items.size() > 0){
			int pos = items.size() - 1;
			items.add(pos, createExtensionItem(extension));
		}
		else {
			items.add(createExtensionItem(extension));
		}
		extensions.add(extension);

		// The stored name list is checked on its own, so a name already stored there is not added
		// twice.
		if (!App.getInstance().getContactNames().contains(extension))
			App.getInstance().getContactNames().add(extension);

		// The refresh, the settings save and the listener call run later on the worker handler, so
		// a true return does not mean they have happened yet.
		App.getInstance().workerHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
				App.getInstance().settingsManager.setContactNames(SenderSession.getInstance().isTrialMode());
				if (fileListener != null)
					fileListener.onItemToggled(null, true, true);
			}
		});

		return true;
	}

	/**
	 * Uses an exact, case-sensitive match against tile names, which for the five known extensions
	 * are the mapped CategoryList type names.
	 */
	public final boolean hasExtension(String extension) {
		for(int i = 0; i< items.size(); i++){
			HashMap<String, Object> item = items.get(i);
			if (((String)item.get(KEY_NAME)).equals(extension))
				return true;
		}
		return false;
	}

	/**
	 * Returns the adapter's own list, so changes made through it affect the grid directly.
	 */
	public ArrayList<HashMap<String, Object>> getItems() {
		return items;
	}

	/**
	 * Maps the five extensions to CategoryList type names without regard to case. Any other value,
	 * including null, is returned unchanged.
	 */
	public String normalizeExtension(String ext) {

		if ("pdf".equalsIgnoreCase(ext))
			ext = CategoryList.pdfType;
		else if ("txt".equalsIgnoreCase(ext))
			ext = CategoryList.textFilesType;
		else if ("docx".equalsIgnoreCase(ext))
			ext = CategoryList.wordType;
		else if ("pptx".equalsIgnoreCase(ext))
			ext = CategoryList.powerPointType;
		else if ("xlsx".equalsIgnoreCase(ext))
			ext = CategoryList.excelType;
		return ext;
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return items.get(position);
	}

	/**
	 * New tiles start selected, with the flag stored as the string "true"; readers convert it with
	 * AppUtils.toBoolean.
	 */
	public final HashMap<String, Object> createExtensionItem(String extension) {
		HashMap<String, Object> map = new HashMap<>(2);
		map.put(KEY_SELECTED, String.valueOf(true));
		map.put(KEY_NAME, extension);
		return map;
	}

	/**
	 * Builds the same map as createExtensionItem; loadExtensions uses it for every tile, including
	 * the trailing "other" one.
	 */
	public final HashMap<String, Object> createOtherItem(String extension) {
		HashMap<String, Object> map = new HashMap<>(2);
		map.put(KEY_SELECTED, String.valueOf(true));
		map.put(KEY_NAME, extension);
		return map;
	}
	
	@Override
	public int getCount() {

		if (items == null)
			return 0;
	
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new cell stores its child views in a holder kept in the row's tag, so recycled cells
		// skip the findViewById lookups.
		FileViewHolder holder;
		View rowView = convertView;

		//if convert view is null, we will inflate
		if(null == convertView) {
			holder = new FileViewHolder();
			rowView = inflater.inflate(R.layout.gridview_fileitem_capability, null);
			holder.nameLabel = (AppCompatTextView)rowView.findViewById(R.id.list_item_lblName);
			holder.iconView = (AppCompatImageView)rowView.findViewById(R.id.list_item_imgIcon);
			holder.selectionView = (AppCompatImageView) rowView.findViewById(R.id.img_selection);
			holder.clickableLayout = (ConstraintLayout) rowView.findViewById(com.google.android.material.R.id.layout);
			holder.paddingLayout = (LinearLayout)rowView.findViewById(R.id.squareLayout);
			rowView.setTag(holder);
		}
		else{
			holder = (FileViewHolder)rowView.getTag();
		}

		LinearLayout paddingLayout = holder.paddingLayout;
		// Sets 10 dp of horizontal padding, converted to pixels for the device density, on every
		// bind.
		int left = (int)AppUtils.dpToPx(10, App.getInstance());
		int right = (int)AppUtils.dpToPx(10, App.getInstance());
		paddingLayout.setPadding(left,0, right, 0);

		HashMap<String, Object> map = getItem(position);

		String iconName = (String)map.get(KEY_NAME);
		holder.nameLabel.setText(iconName);

		boolean selected = AppUtils.toBoolean(map.get(KEY_SELECTED));

		// The "other" tile is never drawn as selected
		if (iconName.equalsIgnoreCase(KEY_OTHER) && selected)
			selected = false;

		// Both branches hide selectionView, so selection is shown only through the box styling
		// from ViewUtils.
		if (selected) {
			holder.selectionView.setVisibility(View.GONE);
			ViewUtils.setCategoryBoxSelected(holder.paddingLayout, selected);
		}
		else {
			holder.selectionView.setVisibility(View.GONE);
			ViewUtils.setCategoryBoxSelected(holder.paddingLayout, selected);
		}

		// Each branch sets its own click listener, replacing the one a recycled cell had for its
		// previous tile. Only tiles wired to itemClickListener get a position tag.
		if(iconName.equals(CategoryList.wordType) || iconName.equals(CategoryList.textFilesType)|| iconName.equals(CategoryList.powerPointType)
				|| iconName.equals(CategoryList.pdfType)|| iconName.equals(CategoryList.excelType)) {
			holder.clickableLayout.setTag(String.valueOf(position));
			holder.clickableLayout.setOnClickListener(itemClickListener);
			AppUtils.loadImage(iconName, holder.iconView);
		}
		else if (iconName.equalsIgnoreCase(KEY_OTHER)){
			holder.clickableLayout.setOnClickListener(selectAllClickListener);
			AppUtils.loadImage(KEY_OTHER, holder.iconView);
		}
		else {
			// Any other name is treated as a custom extension and gets a shared generic icon.
			AppUtils.loadImage("customExtension", holder.iconView);
			holder.clickableLayout.setTag(String.valueOf(position));
			holder.clickableLayout.setOnClickListener(itemClickListener);
		}

		return rowView;
	}

	/**
	 * Appends to items without clearing, so reload clears the list first to avoid duplicate tiles.
	 */
	public final void loadExtensions() {
		ArrayList<String> contactNames = App.getInstance().getContactNames();
		for(int i=0; i<contactNames.size(); i++){
			String ext = contactNames.get(i);
			if ("pdf".equalsIgnoreCase(ext))
				ext = CategoryList.pdfType;
			else if ("txt".equalsIgnoreCase(ext))
				ext = CategoryList.textFilesType;
			else if ("docx".equalsIgnoreCase(ext))
				ext = CategoryList.wordType;
			else if ("pptx".equalsIgnoreCase(ext))
				ext = CategoryList.powerPointType;
			else if ("xlsx".equalsIgnoreCase(ext))
				ext = CategoryList.excelType;
			items.add(createOtherItem(ext));
		}
		items.add(createOtherItem(KEY_OTHER));
	}

	/**
	 * Clears the tiles, has the app refresh its stored names, and rebuilds the tiles from them.
	 * The grid refresh is posted to the worker handler, and the extensions list is left unchanged.
	 */
	public void reload(){
		items.clear();
		App.getInstance().refreshContactNames();
		loadExtensions();
		App.getInstance().workerHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Looks up each tile's size by its normalized name; for example, a tile named "docx" is looked
	 * up under CategoryList.wordType. A name missing from the map stores null under
	 * KEY_SPACE_REQUIRED, replacing any earlier value.
	 */
	public synchronized void applySizes(HashMap<String, Double> extensionSizeMap) {
		Log.v("extensionSizeMap", "" + String.valueOf(Arrays.asList(extensionSizeMap)));

		final int count = items.size();

		for(int i=0; i<count; i++) {
			HashMap<String, Object> item = items.get(i);
			String name = String.valueOf(item.get(KEY_NAME));
			String extension = normalizeExtension(name);
			item.put(KEY_SPACE_REQUIRED, extensionSizeMap.get(extension));
		}
	}

	/**
	 * Holds the child views of one grid cell; getView keeps it in the cell's tag.
	 */
	public static class FileViewHolder {
		public LinearLayout paddingLayout;
		public AppCompatTextView nameLabel;
		public AppCompatImageView iconView;
		public AppCompatImageView selectionView;
		public ConstraintLayout clickableLayout;
	}

}
