/*
 * Shows the content types from PurchaseStore as a list, marking each row as allowed or not for the
 * level picked in a segmented radio group or by swiping across the list. onCreate wires the views,
 * sorts the types and registers purchaseReceiver. onResume and that receiver call updateViews,
 * which builds a new adapter and switches headers and buttons depending on
 * PurchaseStore.hasPurchased. When the app reports a connection, filterPurchasedContent may narrow
 * the list to contacts, calendars and pictures. Buying starts LoginActivity. Continuing, and each
 * handled HttpPostTask outcome, opens TargetActivity and finishes this screen.
 */
package com.zenvira.smartio.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.models.PurchasedContentType;
import com.zenvira.smartio.util.ASFSegmentedRadioGroup;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.PurchaseStore;
import com.zenvira.smartio.util.PurchaseUtils;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer2.CategoryList;

import app.sync.SwipeGestureListener;
import app.sync.HttpPostTask;
import app.sync.Logger;

public class LimitedLicenseActivity extends BaseActivity implements HttpPostTask.TaskListener {
    /**
     * Only one dialog is kept here; showProgress dismisses the old one before replacing it, and
     * dismissProgress and onDestroy close it.
     */
    public ProgressDialog progressDialog;
    /**
     * Request whose callbacks land in onTaskComplete; onDestroy detaches its listener so a late
     * result cannot reach a destroyed activity.
     */
    public HttpPostTask currentRequest;

    public ListView listView;

    public LicenseItemAdapter adapter;
    public ArrayList<PurchasedContentType> contentTypes;

    public Button continueButton;
    public TextView descriptionText;

    public LinearLayout continueLayout;
    public RelativeLayout firstHeaderLayout, secondHeaderLayout;

    public ASFSegmentedRadioGroup segmentRadioGroup;
    /**
     * Tag string of the checked segment, compared as "1" to "6". isAllowedForLevel and
     * describeCondition read it on every row draw, so it must be set before the adapter draws.
     */
    public String selectedLevel;
    public TextView supported1Label, supported2Label;
    public TextView noteTryFirst;
    public LimitedLicenseActivity self = this;

    {
        new Handler();
    }

    /**
     * Registered for both "NFPurchasesAdded" and "NFPurchasesRefunded". Without a purchase the
     * list and buttons are rebuilt; with one, the screen closes on the UI thread.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!PurchaseStore.hasPurchased()) {
                updateViews();
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Monitor held while filterPurchasedContent walks contentTypes.
     */
    public String purchaseLock = "lock";

    @Override
    public String getSourceName() {
        return "LimitedLicenseActivity";
    }

    /**
     * Every handled branch ends in openTargetActivity(false), so the user moves on whether the
     * request failed, the server refused it, or the JSON was malformed.
     */
    @Override
    public void onTaskComplete(HttpPostTask task) {
        if (task.failed) {
            if (task.error != null) {
                Logger.logDebug(task.error.getMessage());
            }
            openTargetActivity(false);
        }
        else {
            try {
                JSONObject json = new JSONObject(task.result);
                // "success" is compared as text, so "1" passes and any other value, or a number
                // such as 0, goes to the target screen without saving. A missing key throws
                // JSONException and is handled by the catch below.
                if (!json.getString("success").equalsIgnoreCase("1")) {
                    openTargetActivity(false);
                } else {
                    String loginId = json.getString("user_login_id");

                    String userType = JsonHelper.getStringOrEmpty(json, "user_type");
                    // A null or empty "user_type" falls back to the TRANSFER product value, so
                    // saveUser never gets an empty type.
                    if (AppUtils.nullToEmpty(userType).length() == 0) {
                        userType = PurchaseUtils.ProductType.TRANSFER.getValue();
                    }
                    String backupKey = "";
                    PurchaseUtils.saveUser(AppUtils.getAndroidId(), loginId, CategoryList.getAvailableCategories(), true, false, false, false, false, userType, backupKey);
                    openTargetActivity(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                openTargetActivity(false);
            }
        }
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, "", message, false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The login screen is opened with "BOOLCanSkip" set to false.
     */
    public void onBuyClicked(View v) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("BOOLCanSkip" , false);
        // BaseActivity.onActivityResult passes a finished login (request code 1) on to the receive
        // screen. The list is refreshed in onResume.
        startActivityForResult(i, 1);
    }

    /**
     * A buyer goes on without the trial flag. Otherwise the trial is marked used before
     * TargetActivity is opened with EXTRA_AS_TRIAL_BOOL true, so updateViews hides the continue
     * row on a later visit.
     */
    public void onContinueClicked(View v) {
        if(PurchaseStore.hasPurchased())
        {
            openTargetActivity(false);
        }
        else
        {
            PurchaseUtils.setTrialUsed();
            openTargetActivity(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_limitedlicense);

        setTitleText(getString(R.string.license_details));
        showBackButton();

        refundAllowed = true;

        listView = (ListView) findViewById(R.id.listView);
        View header = View.inflate(this, R.layout.listview_header_inapp, null);
        // The header is added before any adapter is set; the adapter is only attached later in
        // updateViews, called from onResume.
        listView.addHeaderView(header);

        supported1Label = (TextView) findViewById(R.id.lblSupported1);
        supported2Label = (TextView) findViewById(R.id.lblSupported2);
        noteTryFirst = (TextView) findViewById(R.id.lblNoteTryFirst);

        descriptionText = (TextView) findViewById(R.id.txtDescription);

        Button buyButton = (Button) findViewById(R.id.btnBuy);
        continueButton = (Button) findViewById(R.id.btnContinue);

        segmentRadioGroup = (ASFSegmentedRadioGroup) findViewById(R.id.segment_radio_group);

        firstHeaderLayout = (RelativeLayout) findViewById(R.id.rl_h_first);
        secondHeaderLayout = (RelativeLayout) findViewById(R.id.rl_h_second);
        continueLayout = (LinearLayout) findViewById(R.id.ll_continue);

        // Picking a segment stores its tag as the level and redraws the rows so ticks, crosses and
        // condition texts follow the new level.
        segmentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);

                boolean isChecked = checkedRadioButton.isChecked();

                if (isChecked) {
                    final String pctLevel = (String)checkedRadioButton.getTag();

                    selectedLevel = pctLevel;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        RelativeLayout bottomFooter = (RelativeLayout) findViewById(R.id.rl_footer);

            // Seeds the level from the segment selected in the layout, so rows have a level before
            // the user touches the group.
            selectedLevel = (String)segmentRadioGroup.getSelectedItem().getTag();

        // The list is sorted once here. filterPurchasedContent may later replace it with a shorter
        // list, but it never re-sorts it.
        contentTypes = PurchaseStore.getPurchasedTypes();

        sortContentTypes();

        listView.setDivider(null);

        listView.setScrollingCacheEnabled(false);

        // On QNX the level selector and support labels are hidden and a note is shown instead;
        // getView also hides each row's tick or cross.
        if (AppUtils.isQnx()) {
            segmentRadioGroup.setVisibility(View.GONE);
            noteTryFirst.setVisibility(View.VISIBLE);
            supported1Label.setVisibility(View.GONE);
            supported2Label.setVisibility(View.GONE);
        } else {
            noteTryFirst.setVisibility(View.GONE);
        }

        // Swiping over the list steps the selected level up or down.
        listView.setOnTouchListener(new SwipeGestureListener(self) {

            @Override
            public void onSwipeLeft() {
                RadioButton rbsel = (RadioButton)segmentRadioGroup.getSelectedItem();
                LimitedLicenseActivity.this.selectedLevel = (String)rbsel.getTag();


                // The current level is re-read from the checked button, then raised by one up to
                // 6. Example: level "3" becomes "4" if a button tagged "4" exists; at "6", or if
                // no such button exists, nothing changes.
                int seletedLevelInt = Integer.parseInt(LimitedLicenseActivity.this.selectedLevel);
                if (seletedLevelInt < Integer.parseInt("6")) {
                    int newLevelInt = seletedLevelInt + 1;

                    RadioButton btnRg = segmentRadioGroup.findButtonByTag("" + newLevelInt);
                    if (btnRg != null) {

                        LimitedLicenseActivity.this.selectedLevel = "" + newLevelInt;
                        btnRg.setChecked(true);
                        adapter.notifyDataSetChanged();
                    }
                }

            }


            @Override
            public void onSwipeRight() {
                RadioButton rbsel = (RadioButton)segmentRadioGroup.getSelectedItem();
                LimitedLicenseActivity.this.selectedLevel = (String)rbsel.getTag();

                int seletedLevelInt = Integer.parseInt(LimitedLicenseActivity.this.selectedLevel);
                // Mirror of the left swipe: lowers the level by one down to 1. From "1", nothing
                // changes.
                if (seletedLevelInt > Integer.parseInt("1")) {
                    int newLevelInt = seletedLevelInt - 1;
                    RadioButton btnRg = segmentRadioGroup.findButtonByTag("" + newLevelInt);
                    if (btnRg != null) {

                        LimitedLicenseActivity.this.selectedLevel = "" + newLevelInt;
                        btnRg.setChecked(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        });

        // One receiver under two filters; the single unregisterReceiver call in onDestroy removes
        // both registrations.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(purchaseReceiver, new IntentFilter("NFPurchasesAdded"));
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(purchaseReceiver, new IntentFilter("NFPurchasesRefunded"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(purchaseReceiver);
        dismissProgress();
        if (currentRequest != null) {
            // We don't want to be notified if the task completes after activity has been destroyed.
            currentRequest.listener = null;
            currentRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after LoginActivity, so a purchase made
        // meanwhile changes the adapter mode and headers.
        updateViews();
    }

    /**
     * Only acts when connected: it keeps contacts, calendars and pictures and swaps that list into
     * contentTypes. Example: [contacts, videos, pictures] becomes [contacts, pictures]. [videos,
     * audio] has no match and stays unchanged, so the list never becomes empty here. Because
     * contentTypes itself is replaced, the removed types stay gone until the activity is
     * recreated.
     */
    public synchronized void filterPurchasedContent(boolean connected) {

        if (connected) {
            ArrayList<PurchasedContentType> filteredArr = new ArrayList<PurchasedContentType>();
            synchronized (purchaseLock) {
                for (int i = 0; i < contentTypes.size(); i++) {
                    PurchasedContentType pct = contentTypes.get(i);
                    String typeName = pct.name;

                    boolean isSpecialContent = isSpecialContent(typeName);
                    if (isSpecialContent) {
                        filteredArr.add(pct);
                    }
                }
            }
            // An empty result would leave the adapter with no rows, so the full list is kept in
            // that case.
            if (filteredArr.size() > 0) {
                contentTypes = filteredArr;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The boolean is passed on as EXTRA_AS_TRIAL_BOOL. finish() removes this screen so Back from
     * TargetActivity does not return here.
     */
    public final void openTargetActivity(boolean pushCloudBackup) {
        Intent i;
        i = new Intent(this, TargetActivity.class);
        i.putExtra("EXTRA_AS_TRIAL_BOOL", pushCloudBackup);
        this.startActivity(i);
        finish();
    }

    /**
     * Moves each listed type to the end in a fixed sequence. Unlisted types, such as contacts,
     * stay in front in their original order, followed by pictures, videos, calendars, audio, sms,
     * mms, call log, bookmarks, applications, memos, WhatsApp, LINE, files and settings. Example:
     * [pictures, contacts, sms, videos] becomes [contacts, sms, videos, pictures], then [contacts,
     * sms, pictures, videos], then [contacts, pictures, videos, sms].
     */
    public final void sortContentTypes() {

        // Loops read contentTypes and reorder only the copy; changing the list being iterated by
        // for-each would throw ConcurrentModificationException.
        ArrayList<PurchasedContentType> copy = new ArrayList<PurchasedContentType>(contentTypes.size());

        for (int i = 0; i < contentTypes.size(); i++) {
            copy.add(contentTypes.get(i));
        }

        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.picturesType)) {
                // don't touch order of arraylist during iteration
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.videosType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.calendarsType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.audioType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.smsType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.mmsType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.callLogType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.bookmarksType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.applicationsType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.memosType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.whatsappBackupType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.lineBackupType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.filesType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        for(PurchasedContentType pct : contentTypes) {
            if (pct.name.equals(CategoryList.settingsType)) {
                copy.remove(pct);
                copy.add(pct);
            }
        }
        contentTypes = copy;
    }

    /**
     * Lookup of which type counts as supported at selectedLevel. Videos pass at every level. Audio
     * passes at 1, 3 and 5, calendars at 1 to 3, applications at 1 and 2, and the other listed
     * types only at 1. Example: at level "4", only videos and unlisted types such as contacts and
     * pictures get a tick.
     */
    public final boolean isAllowedForLevel(String typeName) {

        if (typeName.equals(CategoryList.videosType)) {
            return true;
        }
        else if (typeName.equals(CategoryList.audioType)) {
            if (selectedLevel.equals("1") || selectedLevel.equals("3") || selectedLevel.equals("5")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.smsType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.mmsType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.calendarsType)) {
            if (selectedLevel.equals("1") || selectedLevel.equals("2") || selectedLevel.equals("3")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.bookmarksType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.callLogType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.applicationsType)) {
            if (selectedLevel.equals("1") || selectedLevel.equals("2")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.memosType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.whatsappBackupType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.lineBackupType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.filesType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        else if (typeName.equals(CategoryList.settingsType)) {
            if (selectedLevel.equals("1")) {
                return true;
            }
            return false;
        }
        // Types not named above, such as contacts and pictures, pass at every level.
        return true;
    }

    /**
     * The three types filterPurchasedContent keeps. It is static so it needs no activity state.
     */
    public static boolean isSpecialContent(String typeName) {
        return typeName.equals(CategoryList.contactsType)
                || typeName.equals(CategoryList.calendarsType)
                || typeName.equals(CategoryList.picturesType);
    }

    /**
     * Builds a new adapter on each call, in compact mode when purchased, so the row layout follows
     * the purchase state. Buyers get the second header and the connection-based filter. Others get
     * the first header, and the continue row is hidden when no TRANSFER count remains or the trial
     * is used; otherwise the button is labelled as a trial.
     */
    public final void updateViews() {
        boolean purchased = PurchaseStore.hasPurchased();

        adapter = new LicenseItemAdapter(purchased);
        listView.setAdapter(adapter);

        if (purchased) {
            descriptionText.setText(R.string.continue_transfer_limited_license);
            firstHeaderLayout.setVisibility(View.GONE);
            secondHeaderLayout.setVisibility(View.VISIBLE);

            filterPurchasedContent(App.getInstance().isConnected);
        }
        else {
            descriptionText.setText(R.string.new_license_one_time_transfer);
            // With a remaining count of zero the list is also filtered, matching the purchased
            // case.
            if (PurchaseUtils.getRemainingCount(PurchaseUtils.ProductType.TRANSFER.getValue()) == 0) {
                continueLayout.setVisibility(View.GONE);
                filterPurchasedContent(App.getInstance().isConnected);
            } else if (AppUtils.isTrialUsed()) {
                continueLayout.setVisibility(View.GONE);
            } else {
                continueButton.setText(getString(R.string.tryFirst));
            }
            firstHeaderLayout.setVisibility(View.VISIBLE);
            secondHeaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the activity's contentTypes and selectedLevel on each call instead of copying them, so
     * replacing the list or level and calling notifyDataSetChanged is enough to redraw.
     */
    public class LicenseItemAdapter extends BaseAdapter {
        public LayoutInflater inflater = null;

        /**
         * True uses the second row layout, which also shows a count; false uses the first.
         */
        public boolean compact;

        public LicenseItemAdapter(boolean supportedMode) {
            this.compact = supportedMode;
            inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contentTypes.size();
        }

        @Override
        public PurchasedContentType getItem(int position) {
            return contentTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Rows are tagged "1" or "2" by layout. A recycled view from the other layout is not
            // reused but inflated anew, so findViewById below finds that layout's children.
            if (this.compact) {
                if (view == null || !view.getTag().equals("2")) {
                    view = inflater.inflate(R.layout.list_item_pct_second, null);
                    view.setTag("2");
                }
            } else {
                if (view == null || !view.getTag().equals("1")) {
                    view = inflater.inflate(R.layout.list_item_pct_first, null);
                    view.setTag("1");
                }
            }
            view.setBackgroundColor(LimitedLicenseActivity.this.getResources().getColor(android.R.color.transparent));

            PurchasedContentType pct = contentTypes.get(position);

            ImageView imgIcon = (ImageView) view.findViewById(R.id.list_item_imgIcon1);
            TextView nameLabel = (TextView) view.findViewById(R.id.list_item_pct_name);
            ImageView imgSupported1 = (ImageView) view.findViewById(R.id.imgSupported1);

            TextView conditionName = (TextView) view.findViewById(R.id.lblCondition);

            AppUtils.loadImage(pct.name, imgIcon);

            nameLabel.setText(pct.name);

            conditionName.setText(describeCondition(pct.name));

            boolean qnxMode = AppUtils.isQnx();

            // Stays 0 on QNX and for types not allowed at the current level, so those rows show 0
            // in red in compact mode.
            int count = 0;

            if (qnxMode) {
                imgSupported1.setVisibility(View.GONE);
            } else {
                boolean licensed = isAllowedForLevel(pct.name);
                if (licensed) {
                    count = pct.count;
                    imgSupported1.setImageDrawable(LimitedLicenseActivity.this.getResources().getDrawable(R.drawable.tick_small));
                }
                else {
                    imgSupported1.setImageDrawable(LimitedLicenseActivity.this.getResources().getDrawable(R.drawable.cross_small));
                }
            }

            // Only the second layout has a count label, so the first layout skips this block.
            if (view.getTag().equals("2")) {
                TextView countLabel = (TextView) view.findViewById(R.id.list_item_pct_count);
                countLabel.setText("" + count);

                if (count > 0) {
                    countLabel.setTextColor(Color.WHITE);
                }
                else {
                    countLabel.setTextColor(Color.RED);
                }
            }

            return view;
        }

        /**
         * Adds a condition note for two level and type pairs: contacts at level "5" gives
         * "(10.2+)", calendars at level "1" gives "(3.0+)". Every other pair gives an empty
         * string, which clears any text left on a recycled row.
         */
        public final CharSequence describeCondition(String pctName) {
            if (pctName.equals(CategoryList.contactsType)) {
                if (selectedLevel.equals("5")) {
                    return "(10.2+)";
                }
                return "";
            }
            else if (pctName.equals(CategoryList.calendarsType)) {
                if (selectedLevel.equals("1")) {
                    return "(3.0+)";
                }
                return "";
            }

            return "";
        }
    }
}
