/*
 * Builds a navigation menu from parallel title and icon lists, both filled in the constructor in
 * the same order. An extra ads-removal entry is added at the end when showPremiumIcon is true.
 * getView returns an empty Space for positions 0 and 3 to 6, so only the other positions are bound
 * as rows through bindMenuItem. Each bound row gets a font, its title, its icon and divider
 * handling.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatTextView;

import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;

import app.sync.FontHelper;

public class NavMenuAdapter extends BaseAdapter {


    /**
     * Kept in step with icons: bindMenuItem reads icons.get(i) for title i, so both lists must
     * keep the same length and order.
     */
    public ArrayList<String> titles = new ArrayList();
    public ArrayList<Integer> icons = new ArrayList();

    public Context context;
    public LayoutInflater inflater;

    /**
     * showRemoveAds must be assigned before addTitles and addIcons run, since both read it to
     * decide whether to add the last entry.
     */
    public  NavMenuAdapter (Context context, boolean showPremiumIcon) {
        this.context = context;
        this.showRemoveAds = showPremiumIcon;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addTitles();
        addIcons();
    }

    /**
     * Set by addTitles to the positions of the two entries with literal text: privacyIndex is 1
     * and termsIndex is 2.
     */
    public int termsIndex, privacyIndex;

    public final boolean showRemoveAds;

    @Override
    public String getItem(int position) {
        return titles.get(position);
    }

    public final void addIcons() {

        icons.add(R.drawable.ic_home);
        icons.add(R.drawable.ic_blogger);
        icons.add(R.drawable.ic_tutorials);
        icons.add(R.drawable.ic_faq);
        icons.add(R.drawable.ic_feedback);
        icons.add(R.drawable.ic_policy);

        if (showRemoveAds)
            icons.add(R.drawable.ic_adsremove);
    }

    /**
     * Title order fixes the positions that getView and bindMenuItem test directly, so inserting an
     * entry shifts which rows are hidden or shown.
     */
    public final void addTitles() {
        titles.add(""+context.getResources().getString(R.string.home));
        privacyIndex = titles.size();
        titles.add("隐私政策");
        termsIndex = titles.size();
        titles.add("用户协议");
        titles.add(""+context.getResources().getString(R.string.faq));
        titles.add(""+context.getResources().getString(R.string.feedback));
        titles.add(""+context.getResources().getString(R.string.privacy_policy));

        if (showRemoveAds)
            titles.add(""+context.getResources().getString(R.string.remove_the_ads));
    }

    /**
     * The divider is made visible for every entry except the last, then hidden again at position
     * 2. At positions 1 and 2 the icon is set invisible, so it still takes up its space.
     */
    public final View bindMenuItem(View convertView, int i) {
        Log.e("XYZ", "i6="+i);
        AppCompatTextView tv = convertView.findViewById(R.id.menuItemTitle);
        FontHelper.applyFont(tv, 6);
        tv.setText(titles.get(i));
        ((ImageView)convertView.findViewById(R.id.menuItemIcon)).setImageResource(icons.get(i));

        if (i+1 != titles.size())
            convertView.findViewById(R.id.dividerView).setVisibility(View.VISIBLE);

        if (i==1 || i==2) {
            convertView.findViewById(R.id.menuItemIcon).setVisibility(View.INVISIBLE);
        }

        if (i==2)
            convertView.findViewById(R.id.dividerView).setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call instead of reusing convertView, so a recycled Space is
        // never bound as a menu row.
        convertView = inflater.inflate(R.layout.nav_item_layout, parent, false);

        // Only the two text entries at positions 1 and 2 are shown; the rest are hidden as empty spaces
        switch (position){
            case 0:
                return new Space(context);
            case 3:
                return new Space(context);
            case 4:
                return new Space(context);
            case 5:
                return new Space(context);
            case 6:
                return new Space(context);
            // Reached by positions 1 and 2, and by position 7 when the ads entry exists.
            default:
                return bindMenuItem(convertView, position);
        }
    }
}
