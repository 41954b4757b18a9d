/*
 * Shows the screen where the user buys a transfer, tries it or continues one they already bought.
 * onCreate reorders the content types with sortContentTypes and lists them through ContentAdapter,
 * which marks each row with a tick or cross for the segment checked in the segmented radio group;
 * the user can also change the segment by swiping over the list. PurchaseStore.hasPurchased
 * decides the header, the description, the row layout and what the continue button does. Buying
 * starts LoginActivity, while continuing, accepting a trial and each branch of onTaskComplete call
 * launchTarget, which opens TargetActivity and finishes this screen. selectedSegment is the shared
 * state: the radio listener and the swipe handlers write it, then call notifyDataSetChanged so
 * that getView reads it again through isAvailableFor and getConditionLabel.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import app.sync.HttpPostTask;
import app.sync.Logger;
import app.sync.SwipeGestureListener;

import startup.StartupTasks;

public class InAppActivity extends BaseActivity implements HttpPostTask.TaskListener {
    /**
     * Kept so the anonymous swipe listener can be given the activity as its context, because
     * inside an anonymous class plain this refers to that class instead.
     */
    private InAppActivity self = this;
    private RelativeLayout firstHeader, secondHeader;
    private LinearLayout continueLayout;
    private Button continueButton;
    private ListView listView;
    private TextView descriptionText, supported1Text, supported2Text, noteTryFirstText;
    private ASFSegmentedRadioGroup segmentGroup;
    /**
     * Tag string of the checked segment button. The swipe handlers parse it as an integer from 1
     * to 6, and the adapter compares it against "1" to "5", so the button tags must be numeric
     * strings.
     */
    private String selectedSegment;

    private ProgressDialog progressDialog5;
    private ContentAdapter adapter;
    private boolean adLoaded;
    private ArrayList<PurchasedContentType> contentTypes;
    private HttpPostTask request;

    public InAppActivity() {
        new Handler();
        StartupTasks.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);

        if (AppUtils.isQnx()) {
            setTitleText(getString(R.string.blackberry_user));
        } else {
            setTitleText(getString(R.string.play_user));
        }
        showBackButton();

        loginAllowed = true;

        // Find the listview.
        listView = (ListView) findViewById(R.id.listView);

        // Inflate and add the list header.
        View headerView = android.view.View.inflate(this, R.layout.listview_header_inapp, null);
        listView.addHeaderView(headerView);

        // Find the header's views.
        supported1Text = (TextView) findViewById(R.id.lblSupported1);
        supported2Text = (TextView) findViewById(R.id.lblSupported2);
        noteTryFirstText = (TextView) findViewById(R.id.lblNoteTryFirst);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        Button buyButton = (Button) findViewById(R.id.btnBuy);
        continueButton = (Button) findViewById(R.id.btnContinue);
        segmentGroup = findViewById(R.id.segment_radio_group);
        firstHeader = (RelativeLayout) findViewById(R.id.rl_h_first);
        secondHeader = (RelativeLayout) findViewById(R.id.rl_h_second);
        continueLayout = (LinearLayout) findViewById(R.id.ll_continue);

        getIntent().getStringExtra("EXTRA_IAP_ID");
        getIntent().getStringExtra("EXTRA_PROMO_CODE");

        // Fires whenever a segment becomes checked, including when the swipe handlers call
        // setChecked. It stores the new tag and redraws the rows so their tick or cross matches
        // the new segment.
        segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int itemID) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(itemID);

                if (radioButton.isChecked()) {
                    selectedSegment = (String) radioButton.getTag();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.rl_footer);

        // Get the layout version of the user.
        RadioButton segment = segmentGroup.getSelectedItem();
        // Takes the group's initial selection before the adapter is built, because getView reads
        // selectedSegment for every row it draws.
        selectedSegment = (String) segment.getTag();

        // Get the content types and build the adapter.
        contentTypes = PurchaseStore.getPurchasedTypes();
        // Must run before the adapter is created so the list shows the fixed category order from
        // the first draw.
        sortContentTypes();

        // The same flag picks the row layout below: true gives the second layout, which also shows
        // item counts, and false gives the first layout.
        boolean canContinue = PurchaseStore.hasPurchased();

        // Build the adapter.
        listView.setDivider(null);
        listView.setScrollingCacheEnabled(false);
        adapter = new ContentAdapter(canContinue);
        listView.setAdapter(adapter);

        if (canContinue) {
            // Prepare the controls.
            descriptionText.setText(R.string.continue_transfer_inapp);
            firstHeader.setVisibility(View.GONE);
            secondHeader.setVisibility(android.view.View.VISIBLE);
        } else {
            descriptionText.setText(R.string.new_one_time_transfer);
            // Once the trial has been used, the whole continue row is hidden so only buying
            // remains. Otherwise the button is relabelled as a try-first action.
            if (AppUtils.isTrialUsed()) {
                continueLayout.setVisibility(android.view.View.GONE);
            } else
                continueButton.setText(getString(R.string.tryFirst));
            firstHeader.setVisibility(android.view.View.VISIBLE);
            secondHeader.setVisibility(View.GONE);
        }

        // On QNX the segment choice and the supported lines are hidden and the try-first note is
        // shown instead. getView also hides each row's tick or cross on this platform.
        if (AppUtils.isQnx()) {
            segmentGroup.setVisibility(android.view.View.GONE);
            noteTryFirstText.setVisibility(android.view.View.VISIBLE);
            supported1Text.setVisibility(android.view.View.GONE);
            supported2Text.setVisibility(android.view.View.GONE);
        } else
            noteTryFirstText.setVisibility(android.view.View.GONE);

        // A left swipe steps the segment up, to at most 6, and a right swipe steps it down, to at
        // least 1. For example, with segment "3" checked, a left swipe looks up the button tagged
        // "4", stores "4" and checks it. With "6" checked, nothing changes. If no button carries
        // the new tag, the selection also stays as it was.
        listView.setOnTouchListener(new SwipeGestureListener(self) {
            @Override
            public void onSwipeLeft() {
                RadioButton segment = segmentGroup.getSelectedItem();
                // Reads the checked button again rather than trusting the field, so each step
                // starts from the segment actually shown.
                selectedSegment = (String) segment.getTag();

                int segmentInt = Integer.parseInt(selectedSegment);
                String maxSegment = "6";

                if (segmentInt < Integer.parseInt(maxSegment)) {
                    segmentInt++;
                    // This local variable hides the field of the same name, which is why the field
                    // is written through InAppActivity.this.
                    RadioButton selectedSegment = segmentGroup.findButtonByTag("" + segmentInt);

                    if (selectedSegment != null) {
                        InAppActivity.this.selectedSegment = "" + segmentInt;
                        selectedSegment.setChecked(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onSwipeRight() {
                RadioButton segment = segmentGroup.getSelectedItem();
                selectedSegment = (String) segment.getTag();

                int segmentInt = Integer.parseInt(selectedSegment);
                String minSegment = "1";

                if (segmentInt > Integer.parseInt(minSegment)) {
                    segmentInt--;
                    RadioButton selectedSegment = segmentGroup.findButtonByTag("" + segmentInt);

                    if (selectedSegment != null) {
                        InAppActivity.this.selectedSegment = "" + segmentInt;
                        selectedSegment.setChecked(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        checkPlatform();
    }

    @Override
    public void onDestroy() {
        // Closes any open progress dialog before the window goes away, so the dialog is not left
        // attached to a destroyed activity.
        dismissProgress();

        if (request != null) {
            // We don't want events no longer relevant.
            request.listener = null;
            request = null;
        }

        super.onDestroy();
    }

    @Override
    public String getSourceName() {
        return "InAppActivity";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskComplete(HttpPostTask task) {
        // Every branch, whether failure, non-success, success or a parse error, ends in
        // launchTarget(false). Only the success branch saves the user first.
        if (task.failed) {
            if (task.error != null)
                Logger.logDebug(task.error.getMessage());
            launchTarget(false);
        } else {
            try {
                JSONObject json = new JSONObject(task.result);

                // Only a "success" value equal to "1", ignoring case, counts as success. For
                // example, "0" or "true" skips saving the user.
                if (!json.getString("success").equalsIgnoreCase("1")) {
                    launchTarget(false);
                } else {
                    String userId = json.getString("user_login_id");
                    String userType = JsonHelper.getStringOrEmpty(json, "user_type");

                    // A missing or empty user_type falls back to the TRANSFER product type's
                    // value.
                    if (AppUtils.nullToEmpty(userType).length() == 0)
                        userType = PurchaseUtils.ProductType.TRANSFER.getValue();

                    // The saved user is keyed by this device's Android ID and gets the currently
                    // available categories.
                    PurchaseUtils.saveUser(AppUtils.getAndroidId(), userId, CategoryList.getAvailableCategories(), true, false, false, false, false, userType, "");

                    launchTarget(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                launchTarget(false);
            }
        }
    }

    @Override
    public void dismissProgress() {
        // The null check covers the case where no dialog exists yet because showProgress has not
        // been called.
        if (progressDialog5 != null && progressDialog5.isShowing()) {
            progressDialog5.dismiss();
        }
    }

    @Override
    public void showProgress(String message) {
        // Dismiss any progress dialog already showing.
        if (progressDialog5 != null && progressDialog5.isShowing()) {
            progressDialog5.dismiss();
        }

        // The dialog cannot be cancelled by the user. It replaces the field, so dismissProgress
        // always closes the most recent dialog.
        progressDialog5 = ProgressDialog.show(this, "", message, false, false);
    }

    /**
     * The asTrial flag travels to TargetActivity as an extra. finish() removes this screen so back
     * does not return to the purchase choice.
     */
    private void launchTarget(boolean asTrial) {
        Intent transferIntent = new Intent(this, TargetActivity.class);
        transferIntent.putExtra("EXTRA_AS_TRIAL_BOOL", asTrial);
        startActivity(transferIntent);
        finish();
    }

    private void checkPlatform() {
        AppUtils.isQnx();
    }

    /**
     * Copies the list, then for each category name in a fixed order moves every matching item to
     * the end of the copy. Types not named here keep their original order at the front, followed
     * by pictures, videos, calendars, audio, SMS, MMS, call log, bookmarks, applications, memos,
     * WhatsApp, LINE and files. For example, [contacts, files, pictures] becomes [contacts, files,
     * pictures] after the pictures pass and [contacts, pictures, files] after the files pass. Each
     * loop iterates the untouched original while only the copy is modified.
     */
    private void sortContentTypes() {
        ArrayList<PurchasedContentType> temp = new ArrayList<PurchasedContentType>(contentTypes.size());

        // We start with Pictures as it should be first in the list.
        for (int i = 0; i < contentTypes.size(); i++) {
            temp.add(contentTypes.get(i));
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.picturesType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.videosType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.calendarsType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.audioType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.smsType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.mmsType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.callLogType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.bookmarksType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.applicationsType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.memosType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.whatsappBackupType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.lineBackupType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        for (PurchasedContentType item : contentTypes) {
            if (item.name.equals(CategoryList.filesType) == true) {
                temp.remove(item);
                temp.add(item);
            }
        }

        contentTypes = temp;
    }

    /**
     * Decides the tick or cross for a row under the current segment. Videos are always available,
     * audio only on 1, 3 or 5, calendars on 1 to 3, and the other listed types only on 1. Any type
     * not listed here, such as pictures, counts as available. For example, on segment "2" audio
     * shows a cross and calendars a tick.
     */
    private boolean isAvailableFor(String contentType) {
        if (contentType.equals(CategoryList.videosType)) {
            return true;
        } else if (contentType.equals(CategoryList.audioType)) {
            return selectedSegment.equals("1") || (selectedSegment.equals("3") == true) || (selectedSegment.equals("5") == true);
        } else if (contentType.equals(CategoryList.smsType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.mmsType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.calendarsType))
            return (selectedSegment.equals("1") == true) || (selectedSegment.equals("2") == true) || (selectedSegment.equals("3") == true);
        else if (contentType.equals(CategoryList.bookmarksType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.callLogType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.applicationsType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.memosType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.whatsappBackupType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.lineBackupType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.filesType))
            return (selectedSegment.equals("1") == true);
        else if (contentType.equals(CategoryList.settingsType))
            return (selectedSegment.equals("1") == true);
        else
            return true;
    }

    /**
     * As on LimitedLicenseActivity: the purchase runs on LoginActivity, whose result (request code
     * 1) BaseActivity passes on to the receive screen.
     */
    public void onBuyClicked(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("BOOLCanSkip", false);
        startActivityForResult(i, 1);
    }

    public void onBuyClicked1(View view) {
        // The Ok button was clicked but the ad was not loaded.
        if (!adLoaded)
            App.showToastText("Ad not loaded!");
    }

    public void onContinueClicked(View view) {
        // A user who has already bought goes straight on. Anyone else must confirm a trial first.
        if (PurchaseStore.hasPurchased() == true)
            launchTarget(false);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(InAppActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            // The message is built from two string resources joined by the literal " 2 ".
            builder.setMessage(getString(R.string.confirm_trial_support1) + " 2 " + getString(R.string.confirm_trial_support2));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The trial is marked as used before leaving, so the next onCreate hides the
                    // continue row. Choosing No only closes the dialog.
                    PurchaseUtils.setTrialUsed();
                    launchTarget(true);
                }
            });
            builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }
    }

    /**
     * Row views are tagged "1" or "2" by the layout they were inflated from. useSecondLayout is
     * fixed when the adapter is built.
     */
    class ContentAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private boolean useSecondLayout;

        public ContentAdapter(boolean useSecondLayout) {
            super();

            this.useSecondLayout = useSecondLayout;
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

        private CharSequence getConditionLabel(String type) {
            // Adds a version note for contacts on segment "5" and for calendars on segment "1".
            // Otherwise it returns an empty string.
            if(type.equals(CategoryList.contactsType) && selectedSegment.equals("5"))
                return "(10.2+)";
            else if(type.equals(CategoryList.calendarsType) && selectedSegment.equals("1"))
                return "(3.0+)";

            return "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;

            // Reuse the row view only if it was built from the matching layout.
            if (useSecondLayout == true) {
                // A recycled row is reused only when its tag matches the current layout. Any other
                // row is inflated fresh and tagged.
                if (convertView != null && convertView.getTag().equals("2")) {
                    rowView = convertView;
                } else {
                    rowView = inflater.inflate(R.layout.list_item_pct_second, null);
                    rowView.setTag("2");
                }
            } else {
                if (convertView != null && convertView.getTag().equals("1")) {
                    rowView = convertView;
                } else {
                    rowView = inflater.inflate(R.layout.list_item_pct_first, null);
                    rowView.setTag("1");
                }
            }

            // The background is reset on every bind so a recycled row carries no earlier colour.
            int transparentColor = InAppActivity.this.getResources().getColor(android.R.color.transparent);
            rowView.setBackgroundColor(transparentColor);

            PurchasedContentType current = contentTypes.get(position);

            // Set the application icon.
            ImageView icon = (ImageView) rowView.findViewById(R.id.list_item_imgIcon1);

            TextView additionalText = (TextView)rowView.findViewById(R.id.list_item_pct_name);
            ImageView supported = (ImageView) rowView.findViewById(R.id.imgSupported1);
            TextView conditionLbl = (TextView) rowView.findViewById(R.id.lblCondition);

            AppUtils.loadImage(current.name, icon);

            additionalText.setText(current.name);
            // The label is set even when it is empty, which clears a label left on a recycled row.
            conditionLbl.setText(getConditionLabel(current.name));

            if (AppUtils.isQnx() == true)
                supported.setVisibility(android.view.View.GONE);
            else {
                if (isAvailableFor(current.name) == true)
                    supported.setImageDrawable(getResources().getDrawable(R.drawable.tick_small));
                else
                    supported.setImageDrawable(getResources().getDrawable(R.drawable.cross_small));
            }

            // Only rows from the second layout have a count view. A count above zero is shown in
            // white, and zero or less in red.
            if (rowView.getTag().equals("2")) {
                TextView count = (TextView) rowView.findViewById(R.id.list_item_pct_count);
                count.setText("" + current.count);

                if (current.count > 0)
                    count.setTextColor(Color.WHITE);
                else
                    count.setTextColor(Color.RED);
            }

            return rowView;
        }
    }
}
