/*
 * Provides a shared navigation shell for subclass activities: a drawer layout with a content
 * frame, a side menu list with a header view, title and device-info labels, and a progress dialog.
 * onCreate builds the shell with super.setContentView, and the overridden setContentView methods
 * then place each subclass's layout inside contentFrame rather than replacing the whole window.
 * The stored purchase flag and isBillingAvailable decide what NavMenuAdapter is given and whether
 * a BillingManager is created. That manager reports back through the BillingListener callbacks,
 * which dismiss the progress dialog, log analytics, store the purchase flag and end the billing
 * connection.
 */
package app.ui2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.SkuDetails;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.activities.FeedbackActivity;
import com.zenvira.smartio.activities.WebViewActivity;
import com.zenvira.smartio.util.BillingErrorCode;
import com.google.android.material.navigation.NavigationView;
import com.my.hi.data.transfer.client.R;

import app.adapters.NavMenuAdapter;
import app.sync.BillingManager;
import app.sync.PrefsStore;
import app.transfer.SmartioConfig;
import app.analytics.Analytics;
import app.events.AnalyticsEvents;
import app.billing.BillingListener;

/**
 * Subclasses must call setContentView after super.onCreate so their layout lands in contentFrame.
 * A call made before that point, while contentFrame is still null, is silently ignored.
 */
public abstract class NavigationBaseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, BillingListener {

    public ProgressDialog progressDialog;
    public FrameLayout contentFrame;
    public TextView titleView;
    public TextView deviceInfoView;
    public ActionBarDrawerToggle drawerToggle;
    public BillingManager billingManager;
    public DrawerLayout drawerLayout;
    public AppCompatImageButton closeButton;
    public AppCompatImageView navigationIcon;
    public AppCompatImageView helpButton;

    /**
     * Read once in onCreate, before the menu adapter and BillingManager exist, so a subclass must
     * be able to answer it before the rest of its own onCreate runs. The result is unboxed there,
     * so returning null would throw.
     */
    public abstract Boolean isBillingAvailable();

    /**
     * Called from onPurchaseComplete only after the purchased flag has been stored, so an
     * implementation reading PrefsStore sees true.
     */
    public abstract void refreshPurchaseState();

    @Override
    public void onSkuDetailsLoaded() {
        // The drawer reads the details when its purchase row is tapped.
    }

    @Override
    public void onBillingError(BillingErrorCode result) {
        // Dismiss progress dialog
        dismissProgress();

        // NOT_INITIALIZED errors are not logged; every other code records an in-app purchase Error
        // event.
        if (result != BillingErrorCode.NOT_INITIALIZED) {
            final Analytics analytics = Analytics.INSTANCE;
            analytics.logEvent(AnalyticsEvents.In_App_Purchase,
                    analytics.buildParams(AnalyticsEvents.In_App_State.name(),
                            AnalyticsEvents.Error.name()));
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void dismissProgress() {
        // Dismiss progress dialog
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showDeviceInfo(String deviceIdentifier) {

        // A null identifier leaves the label's text and visibility unchanged.
        if (deviceIdentifier == null) {
            return;
        }

        // Looked up on every call, which overwrites the field already set in onCreate.
        deviceInfoView = findViewById(R.id.deviceInfo);

        deviceInfoView.setText(deviceIdentifier);

        if (deviceInfoView.getVisibility() == View.GONE) {
            deviceInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void showTitle(String title) {

        titleView = findViewById(R.id.lblTitle);
        titleView.setText(title);
    }

    public void showHelpButton() {

        // Looked up lazily on the first call and cached in the field for later calls.
        if (helpButton == null) {
            helpButton = findViewById(R.id.btnHelp);
        }
        helpButton.setVisibility(View.VISIBLE);
    }

    public void showProgress(String text) {
        // Dismiss existing indicators
        dismissProgress();
        // Show progress dialog
        progressDialog = ProgressDialog.show(this, "", text, false, false);
    }

    /**
     * Depends on navigationIcon having been assigned in onCreate. It is final so subclasses cannot
     * override it.
     */
    public final void showNavigationIcon() {

        if (navigationIcon.getVisibility() != View.VISIBLE) {
            navigationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared click handler for navigationIcon and the header's closeButton; the button argument is
     * not read, and the start-edge drawer simply toggles.
     */
    public void handleDrawerState(View button) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is already closed does it fall
        // through to the default back handling.
        final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its drawer indicator after a rotation or other configuration
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle bundle) {

        // The layout is set through super.setContentView because this class's override only adds
        // into contentFrame, which is still null at this point and would make the override drop
        // the layout.
        super.onCreate(bundle);

        // Set main layout
        super.setContentView(R.layout.activity_navigation_base);

        // Handle changes to the navigation drawer
        drawerLayout = findViewById(R.id.drawerLayout);

        // Handle changes to our content frame...
        contentFrame = findViewById(R.id.content_frame);

        // App icon listener to toggle the drawer state.
        navigationIcon = findViewById(R.id.viewNavigationIcon);
        navigationIcon.setOnClickListener(this::handleDrawerState);

        // Inflate the drawer header
        final View navigationView = getLayoutInflater().inflate(
                R.layout.nav_header, null, false);

        // Close button inside the navigation drawer
        closeButton = navigationView.findViewById(R.id.closeDrawerLayout);
        closeButton.setOnClickListener(this::handleDrawerState);

        // Show the navigation icon
        showNavigationIcon();

        // Set drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.open, R.string.close);

        drawerLayout.addDrawerListener(drawerToggle);
        // Registering the toggle lets it follow drawer slides. syncState runs again in
        // onPostCreate, once any restored drawer state has been applied.
        drawerToggle.syncState();

        // On large screens the navigation view takes half of the screen width
        final NavigationView navigation = findViewById(R.id.navigation);

        // When AppUtils.isScreenAtLeast(this, 7) holds, the drawer becomes half the screen width;
        // for example, a reported width of 1600 gives a drawer 800 wide.
        if (AppUtils.isScreenAtLeast(this, 7)) {
            final ViewGroup.LayoutParams layoutParams = navigation.getLayoutParams();
            layoutParams.width = AppUtils.getScreenWidth(this) / 2;
            navigation.setLayoutParams(layoutParams);
        }

        // A missing flag reads as false, so a fresh install counts as not purchased.
        final boolean isAppPurchased = PrefsStore.getInstance().getOrDefault("is-app-purchased", Boolean.FALSE).booleanValue();
        final boolean billingAvailable = isBillingAvailable();

        // find the listView drawer.
        final ListView drawerList = findViewById(R.id.left_drawer);

        // The second argument is true only when the app is not purchased and billing is available.
        // The same condition gates creation of the BillingManager below.
        NavMenuAdapter drawerMenuAdapter = new NavMenuAdapter(this, (!isAppPurchased && billingAvailable));

        // The header takes list position 0, shifting every adapter row's click position up by one;
        // onItemClick undoes that shift.
        drawerList.addHeaderView(navigationView);
        drawerList.setAdapter(drawerMenuAdapter);
        drawerList.setOnItemClickListener(this);

        deviceInfoView = findViewById(R.id.deviceInfo);

        if (!isAppPurchased && billingAvailable) {
            // Created with the application context; this activity is passed as the listener that
            // receives the billing callbacks.
            billingManager = new BillingManager(getApplicationContext(), this);
        }
    }

    @Override
    public void onDestroy() {
        // Handle clean-up
        if (billingManager != null) {
            // Releases the billing connection if one was created. The manager is null when the app
            // is already purchased or billing is unavailable.
            billingManager.endConnection();
            billingManager = null;
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // The list starts with a header view, so shift the position by one.

        int id1 = position - 1;
        Intent intent = null;

        switch (id1) {

            case 0:
                break;
            case 1:

                // Forward to the blog
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "" + getString(R.string.blog));
                intent.putExtra("url", "https://www.blog.primary.example/");
                break;
            case 2:
                // Forward to the tutorial page
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "" + getString(R.string.tutorial));
                intent.putExtra("url", "https://primary.example/resources.html");
                break;
            case 3:
                // Forward to the FAQ page
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "" + getString(R.string.faq));
                intent.putExtra("url", "https://secondary.example/faq.html");
                break;
            case 4:
                // Forward to Feedback view
                intent = new Intent(this, FeedbackActivity.class);
                break;
            case 5:
                // Forward to the privacy policy
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "" + getString(R.string.privacy_policy));
                intent.putExtra("url", "https://secondary.example/privacy-policy.html");
                break;
            case 6:

                // Start the in-app purchase
                if (billingManager != null && billingManager.isReady()) {

                    // The dialog is non-cancelable, so it stays on screen until a billing callback
                    // calls dismissProgress.
                    showProgress(getString(R.string.please_wait));

                    // Start analytics
                    final Analytics analytics = Analytics.INSTANCE;
                    analytics.logEvent(AnalyticsEvents.In_App_Purchase,
                            analytics.buildParams(AnalyticsEvents.In_App_State.name(),
                                    AnalyticsEvents.Click.name()));

                    // Details are looked up for the configured one-time package at tap time;
                    // onSkuDetailsLoaded does no work of its own.
                    final SkuDetails skuDetails = billingManager.getSkuDetails(SmartioConfig.getOneTimeTransferPackage());

                    billingManager.launchPurchaseFlow(this, skuDetails);
                }
            // Case 6 runs on into this break, so its intent stays null and no activity is started.
            default:
                break;
        }

        // Only cases 1 to 5 create an intent.
        if (null != intent) {
            startActivity(intent);
        }

        // close the navigation after click.
        ((DrawerLayout) findViewById(R.id.drawerLayout))
                .closeDrawer(Gravity.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the item when it handles the drawer; any other item goes to the
        // default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onPurchaseComplete(final boolean restored) {

        // Dismiss progress dialog
        dismissProgress();

        // Stored before refreshPurchaseState so the subclass reads the new value. On the next
        // onCreate, no BillingManager is built and the adapter receives false.
        PrefsStore.getInstance().put("is-app-purchased", Boolean.TRUE);

        // Render state after purchase
        refreshPurchaseState();

        // A restored purchase logs a Restore event; a new purchase logs a Successful event.
        if (restored) {
            final Analytics analytics = Analytics.INSTANCE;
            analytics.logEvent(AnalyticsEvents.In_App_Purchase,
                    analytics.buildParams(AnalyticsEvents.In_App_State.name(),
                            AnalyticsEvents.Restore.name()));
        } else {
            final Analytics analytics = Analytics.INSTANCE;
            analytics.logEvent(AnalyticsEvents.In_App_Purchase,
                    analytics.buildParams(AnalyticsEvents.In_App_State.name(),
                            AnalyticsEvents.Successful.name()));
        }

        // Handle clean-up
        if (billingManager != null) {
            billingManager.endConnection();
            // Once nulled, later taps on the purchase row fail the null check in onItemClick and
            // start nothing.
            billingManager = null;
        }
    }

    /**
     * No UI change happens when the billing connection drops.
     */
    public void onBillingDisconnected() {
    }

    @Override
    public void setContentView(int layoutResID) {

        // Each call adds the new layout into contentFrame beside any earlier children rather than
        // replacing them.
        if (contentFrame != null) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Set the desired layout
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Using contentFrame as the root with attachToRoot false lets the inflater resolve
            // layout attributes against a FrameLayout; addView then attaches the view with
            // match-parent params.
            View viewContainer = inflater.inflate(layoutResID, contentFrame, false);

            contentFrame.addView(viewContainer, layoutParams);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike the other two overloads, this one keeps the caller's layout params.
        if (contentFrame != null) {
            contentFrame.addView(view, params);
        }
    }

    @Override
    public void setContentView(View view) {

        if (contentFrame != null) {
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentFrame.addView(view, params);
        }
    }
}
