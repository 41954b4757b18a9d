/*
 * Lists the applications stored in the GRApplication DAO table and opens the store listing for any
 * that are not yet installed on the device. reloadApplications reloads both the stored list and
 * the installed user apps, and runs on each onResume and on every package add, install or remove
 * broadcast caught by packageReceiver. getView checks each row against the installed list, writes
 * a changed installed flag back to the DAO, and dims installed rows. When the canShowNextButton
 * extra is set, back asks whether installations are done: Done deletes every stored entry, while
 * Postpone keeps them. A banner loaded in onCreate logs analytics when it fills or is clicked, and
 * is destroyed in onDestroy.
 */
package com.zenvira.smartio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.greenrobot.GRApplication;
import com.zenvira.smartio.widget.CustomTextButton;
import com.my.hi.data.transfer.client.R;

import app.events.AnalyticsEvents;

import app.sync.BannerAds;
import app.sync.InstalledAppsHelper;
import app.ui.MessageDialog;

import ads.AdDelegate;
import ads.AdSession;
import ads.AdType;

import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

public class InstallApplicationsActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdDelegate {
    private MessageDialog confirmDialog;
    /**
     * True when the next button is hidden. Back then just finishes, and otherwise it shows the
     * confirm dialog.
     */
    private boolean isBackAllowed;
    private LinearLayout adContainer;
    private AdSession adHelper;

    /**
     * Starts empty in onCreate and is filled from the DAO by reloadApplications, first when
     * onResume runs.
     */
    List<GRApplication> applications;
    private ArrayList<GRApplication> installedPackages;
    private ApplicationAdapter applicationAdapter;

    // Listener for detecting application installation.
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadApplications();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installapplications);
        adContainer = findViewById(R.id.layoutAdView);

        boolean canShowNextButton = getIntent().getBooleanExtra("canShowNextButton", false);
        getIntent().getBooleanExtra("requiredADOnBack", false);
        isBackAllowed = !canShowNextButton;

        setTitleText(getString(R.string.install_applications));
        setDeviceInfo(App.pageTitle);
        showBackButton();

        ListView lstView = (ListView) findViewById(R.id.lstView);
        AppCompatButton btnNext = findViewById(R.id.btnNext);

        if(canShowNextButton) {
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(this::onNextClicked);
        }

        applications = new ArrayList<>();
        installedPackages = InstalledAppsHelper.getInstalledUserApps(0);

        applicationAdapter = new ApplicationAdapter();
        lstView.setAdapter(applicationAdapter);
        lstView.setOnItemClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        // Package broadcasts carry a package: URI, and the filter matches them only with this data
        // scheme added.
        intentFilter.addDataScheme("package");
        // Unregistered in onDestroy. The two calls must stay paired for the activity's lifetime.
        registerReceiver(packageReceiver, intentFilter);

        Analytics.INSTANCE.logEvent(AnalyticsEvents.apps_instld_total, null);
        adHelper = BannerAds.loadBanner(this, this, adContainer);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(packageReceiver);
        BannerAds.destroyBanner(adHelper, this);
        super.onDestroy();
    }

    @Override
    public void onBannerFilled() {
        // The analytics key is the banner ad type's name followed by the event suffix.
        String key = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.banr_ad_filled;
        Analytics.INSTANCE.logEvent(key, null);
    }

    @Override
    public void onBannerClick() {
        String key = App.getInstance().transferService.getAdTypeName(AdType.Banner) + AnalyticsEvents.bnr_ad_click;
        Analytics.INSTANCE.logEvent(key, null);
    }

    @Override
    public String getSourceName() {
        return "InstallApplicationsActivity";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackAllowed) {
                finish();
                return true;
            }
            else {
                // The dialog is kept in confirmDialog so the Done and Postpone handlers can
                // dismiss it. It is not cancelable, which forces a choice, and returning true
                // consumes the back press.
                confirmDialog = AppUtils.replaceDialog(this, confirmDialog);
                confirmDialog.setErrorStyle(false);
                confirmDialog.setCancelable(false);
                confirmDialog.setDescriptionText(getString(R.string.are_installations_done));
                confirmDialog.setPositiveButtonText(getString(R.string.done), this::onDoneClicked);
                confirmDialog.setNegativeButtonText(getString(R.string.postpone), this::onPostponeClicked);
                confirmDialog.show();

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadApplications();
    }

    public void reloadApplications() {
        installedPackages = InstalledAppsHelper.getInstalledUserApps(0);
        applications = App.getInstance().daoSession.getGRApplicationDao().loadAll();
        applicationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a position past the end of the current list, for example after a reload has made
        // the list shorter.
        if(position >= applications.size())
            return;

        String packageName = applications.get(position).getPkgName();
        // An app that is already installed ignores the click. Only missing apps open their store
        // listing.
        for (GRApplication installedApp : installedPackages) {
            if (installedApp.getPkgName().equals(packageName))
                return;
        }
        AppUtils.openStoreListing(this, packageName);
    }

    private void onNextClicked(View view) {
        Analytics.INSTANCE.logEvent(AnalyticsEvents.apps_instld_next, null);
        // RESULT_OK tells the calling screen that the user moved on with Next.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void onDoneClicked(View view) {
        AppUtils.dismissDialog(confirmDialog);
        // Deleting every stored entry leaves the list empty the next time this screen loads.
        App.getInstance().daoSession.getGRApplicationDao().deleteAll();
        finish();
    }

    private void onPostponeClicked(View view) {
        AppUtils.dismissDialog(confirmDialog);
        finish();
    }

    //for list item
    class ApplicationAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ApplicationAdapter() {
            super();
            inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return applications.size();
        }

        @Override
        public GRApplication getItem(int position) {
            return applications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses the same layout, so any recycled view can be reused without a check.
            View rowView = convertView;

            if(rowView == null)
                rowView = inflater.inflate(R.layout.list_item_app, null);

            AppCompatTextView appLabelTxt = (AppCompatTextView) rowView.findViewById(R.id.list_item_app_name);
            CustomTextButton installBtn = (CustomTextButton) rowView.findViewById(R.id.btn_install);
            LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.layout);

            final GRApplication current = getItem(position);
            appLabelTxt.setText(current.getAppName());
            boolean installed = false;

            //Find the installed app.
            for (int i = 0; i < installedPackages.size(); i++)
            {
                if (installedPackages.get(i).getPkgName().equals(current.getPkgName()))
                {
                    installed = true;
                    break;
                }
            }

            // Writes to the DAO only when the stored flag differs from what was found, so a plain
            // redraw causes no database update.
            if (current.getInstalled() != installed) {
                current.setInstalled(installed);
                App.getInstance().daoSession.getGRApplicationDao().update(current);
            }

            // Rows not yet installed route both row and button clicks to onItemClick. Installed
            // rows are made non-clickable and the button is shown at half opacity.
            if (installed == false) {
                layout.setOnClickListener(v -> onLayoutClicked(position, v));
                installBtn.setOnClickListener(v -> onInstallClicked(position, v));
                installBtn.setAlpha(1.0f);
            }
            else
            {
                layout.setClickable(false);

                installBtn.setClickable(false);
                installBtn.setAlpha(0.5f);
            }

            return rowView;
        }

        private void onLayoutClicked(int position, View view) {
            // Passes a null parent, which onItemClick never reads.
            onItemClick(null, view, position, getItemId(position));
        }

        private void onInstallClicked(int position, View view) {
            onItemClick(null, view, position, getItemId(position));
        }
    }
}
