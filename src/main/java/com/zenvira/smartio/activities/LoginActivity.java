/*
 * Runs a sign-in screen that posts credentials, promo codes or in-app purchase registrations to a
 * server and routes the user on from the reply. Each request is an HttpPostTask kept in apiTask
 * and tagged through its progress value: 1 for login, 2 for a promo code, 3 for purchase
 * registration. onTaskComplete branches on that tag, parses the JSON reply, and saves the user
 * through PurchaseUtils, SourceSessionManager or LoginStore. It then either returns a result to
 * the caller or opens the next screen. Billing starts in onCreate: BillingManager callbacks put
 * the price on the buy button, and a successful purchase leads to registerPurchase. Before any new
 * task starts, the previous one is detached. onDestroy also detaches the pending task and ends the
 * billing connection.
 */
package com.zenvira.smartio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.os.ConfigurationCompat;

import com.android.billingclient.api.SkuDetails;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;
import com.zenvira.smartio.util.BillingErrorCode;
import com.zenvira.smartio.util.JsonHelper;
import com.zenvira.smartio.util.LoginStore;
import com.zenvira.smartio.util.PurchaseStore;
import com.zenvira.smartio.util.PurchaseUtils;
import com.zenvira.smartio.util.SourceSessionManager;
import com.my.hi.data.transfer.client.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingListener;

import app.transfer2.CategoryList;

import app.sync.BillingManager;
import app.sync.DeviceInfo;
import app.sync.DialogHelper;
import app.sync.HttpPostTask;
import app.sync.ViewUtils;

import app.transfer.SmartioConfig;

import app.ui.MessageDialog;

public class LoginActivity extends BaseActivity implements HttpPostTask.TaskListener, BillingListener {

	public TextView lblError;
	public Button btnbuy;
	public TextView txtForgotPassword;
	/**
	 * SKU looked up in the loaded billing details, both for the price label and for the purchase
	 * flow.
	 */
	public String productId = SmartioConfig.getIapPackageName();
	/**
	 * Sent as the "code" parameter when a purchase is registered; an empty value is sent as "NA".
	 */
	public String promoCode = "";
	/**
	 * The request in flight, with this activity as its listener. The field is cleared on
	 * completion, on replacement and on destroy, so a finished or replaced task no longer points
	 * back here.
	 */
	public HttpPostTask apiTask;

	public EditText txtUsername, txtPassword;
	public AppCompatImageButton buttonVisibility;
    /**
     * Records which transformation is on the password field; only onPasswordVisibilityChange flips
     * it.
     */
    public boolean isPasswordVisible;
	/**
	 * First system locale. Its display name is sent as "lang" with login and promo-code requests.
	 */
	public Locale locale;

	/**
	 * Error dialog shown when internet transfer was chosen but the server disallows internet use;
	 * AppUtils.replaceDialog supplies it before each showing.
	 */
	public MessageDialog progressDialog7;

	public RelativeLayout rootView;
	public LoginActivity self = this;
	public BillingManager billingManager;
	public TextView headingtxt;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Reads the system Resources configuration rather than the app's, so the device's own
		// first locale is used.
		locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);		
		headingtxt = (TextView) findViewById(R.id.textView2);
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		isPasswordVisible = false;
		txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
		// ORs the underline flag into the existing paint flags, so the flags already set stay in
		// place.
		txtForgotPassword.setPaintFlags(txtForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		lblError = (TextView) findViewById(R.id.lblError);
		btnbuy = (Button)findViewById(R.id.btnBuy);
		// As on the purchase screen, a used trial is not offered again.
		if (!PurchaseStore.hasPurchased() && AppUtils.isTrialUsed()) {
			findViewById(R.id.btnContinue).setVisibility(View.GONE);
		}
		buttonVisibility = findViewById(R.id.btnVisibility);
		buttonVisibility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPasswordVisibilityChange(v);
			}
		});



		// Any editor action on the password field, such as the keyboard's done key, starts a login
		// attempt. Returning false leaves the event to the default handling as well.
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onLoginClicked(null);
				return false;
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing BOOLCanSkip extra defaults to true, so the heading is hidden only when the
			// caller passes false explicitly.
			if (!bundle.getBoolean("BOOLCanSkip", true)) {
				if (headingtxt != null) {
					headingtxt.setVisibility(View.INVISIBLE);
				}
			}
		}

		ViewUtils.resetView(rootView);
		// setupBilling shows a wait indicator; the billing callbacks call dismissProgress when the
		// details load or setup fails.
		setupBilling();
	}

	@Override
	public void onDestroy() {
		dismissProgress();
		// Detaches the pending request from this activity before it goes away.
		if (apiTask != null) {
			apiTask.listener = null;
			apiTask = null;
		}
		if (billingManager != null) {
			billingManager.endConnection();
			billingManager = null;
		}
		super.onDestroy();
	}

	public void onLoginClicked(View v) {
		hideKeyboard();
		// Picks one of three cases. An empty username with a non-empty password treats the
		// password text as a promo code: for example, username "" and password "ABC1" call
		// handleEmptyLogin("ABC1"), and the code is trimmed later in loginWithPromoCode. Any other
		// empty field shows the fill-all-fields message. Otherwise a full login request is sent.
		if (txtUsername.getText().toString().trim().length() == 0 && txtPassword.getText().toString().trim().length() != 0) {
			handleEmptyLogin(txtPassword.getText().toString());
		} else if (txtUsername.getText().toString().trim().length() == 0 || txtPassword.getText().toString().trim().length() == 0) {
			lblError.setText(R.string.fill_all_fields);
		} else {
			lblError.setText("");
			
			showProgress(getString(R.string.please_wait));
			String user = txtUsername.getText().toString().trim();	   
			App.getInstance().logger.log("Trying to login... with user : " +user);
			
			if (apiTask != null) {
				apiTask.listener = null;
				apiTask = null;
			}
			apiTask = new HttpPostTask(SmartioConfig.authUrl);
			apiTask.addParam("username", txtUsername.getText().toString().trim());
			// The password goes out as the MD5 of the trimmed text, not as typed.
			apiTask.addParam("password", AppUtils.md5(txtPassword.getText().toString().trim()));
			apiTask.addParam("imei", DeviceInfo.getDeviceId());
			apiTask.addParam("os", DeviceInfo.getOsName(false));
			apiTask.addParam("model", DeviceInfo.getDeviceModel());
			apiTask.addParam("version", "1");
			// Sends "0" in host mode and "1" otherwise.
			apiTask.addParam("is_source", App.getInstance().isHostMode ? "0" : "1");
			apiTask.addParam("lang", "" + locale.getDisplayName());
			// Tag 1 routes the reply to the login branch of onTaskComplete.
			apiTask.progress = 1;
			apiTask.listener = this;
			apiTask.execute();
		}
	}

	public void onSkipLoginClicked(View v) {
		// An empty code makes handleEmptyLogin finish as skipped, after the Wi-Fi prompt when
		// connected.
		handleEmptyLogin("");
	}

	@Override
	public String getSourceName() {
		return LoginActivity.class.getSimpleName();
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}

	public void onPasswordVisibilityChange(View v){
		txtPassword.getInputType();

		if(!isPasswordVisible){
			txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			buttonVisibility.setImageResource(R.drawable.ic_visibility);
			isPasswordVisible = true;
		}
		else{
			txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			buttonVisibility.setImageResource(R.drawable.ic_visibility_off);
			isPasswordVisible = false;
		}

		// Moves the cursor back to the end of the text after the transformation changes.
		txtPassword.setSelection(txtPassword.getText().length());
	}

	/**
	 * Finishes after starting TargetActivity, so Back does not return to this screen.
	 */
	public final void openTargetActivity(boolean asTrial) {
		Intent intent = new Intent(LoginActivity.this, TargetActivity.class);
		intent.putExtra("EXTRA_AS_TRIAL_BOOL", asTrial);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns the outcome to the calling activity with RESULT_OK: whether login was skipped, the
	 * IAP id and the promo code.
	 */
	public final void finishWithResult(boolean isSkipped, String iapId, String promoCode) {
		Intent i = new Intent();
		i.putExtra("BOOLSkipped", isSkipped);
		i.putExtra("IAP_ID", iapId);
		i.putExtra("PromoCode", promoCode);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Same as openTargetActivity(false); the trial flag is always false here.
	 */
	public final void openTrialTarget() {
		Intent intent = new Intent(LoginActivity.this, TargetActivity.class);
		intent.putExtra("EXTRA_AS_TRIAL_BOOL", false);
		startActivity(intent);
		finish();
	}

	@Override
	public void onTaskComplete(HttpPostTask task) {
		// apiTask is cleared first; the task argument still holds the reply being handled.
		dismissProgress();
		if (apiTask != null) {
			apiTask.listener = null;
			apiTask = null;
		}
		
		if (task.progress == 1) {						
			// A failure that carries no error object changes nothing on screen.
			if (task.failed) {
				if (task.error != null) {
					String msg = task.error.getMessage();					
					lblError.setText(R.string.login_error_message3);
					App.getInstance().logger.log("Error in response TAG_REQUEST_LOGIN " +msg);
				} 
			} else if (task.result.equalsIgnoreCase("false")) {
				lblError.setText(R.string.invalid_userame_password);
				App.getInstance().logger.log("Error in response TAG_REQUEST_LOGIN Invalid username/password");
			} else {
				try {
					App.getInstance().logger.log("TAG_REQUEST_LOGIN Response received");

					JSONObject jObj = new JSONObject(task.result);
					// Any success value other than "1" shows the server's description, or the
					// invalid-credentials text when there is none.
					if (jObj.getString("success").equalsIgnoreCase("1")) {
						String userType = JsonHelper.getStringOrEmpty(jObj, "user_type");

						// Insurance users are accepted only when App.isPaused is set, and then
						// only the username and login id go to LoginStore. Otherwise they see the
						// invalid-credentials message.
						if(userType.equalsIgnoreCase("Insurance")){
							if (App.getInstance().isPaused) {
								String user_login_id = jObj.getString("user_login_id");
								LoginStore.saveLogin(
										txtUsername.getText().toString(),
										user_login_id
								);
								finishWithResult(false, "", "");
							} else {
								lblError.setText(R.string.invalid_userame_password);
							}
						} else {
							// Other users with isPaused set take the same short path: credentials
							// go to LoginStore and a result is returned.
							if (App.getInstance().isPaused) {
								String user_login_id = jObj.getString("user_login_id");
								LoginStore.saveLogin(
										txtUsername.getText().toString(),
										user_login_id
								);
								finishWithResult(false, "", "");
							} else {
								String user_login_id = jObj.getString("user_login_id");
								// getBoolean throws JSONException when a key is missing or not
								// boolean. The catch below then shows the generic login error, and
								// nothing has been saved yet.
								boolean internet_use = jObj.getBoolean("internet_use");
								boolean show_warning = jObj.getBoolean("show_warning");
								boolean isLimited = jObj.getBoolean("is_limited");
								boolean dontCalculateSpace = jObj.getBoolean("dont_calculate_space");
								ArrayList<String> capRequestList = JsonHelper.toList(jObj.getJSONArray("cap_list"));
								ArrayList<String> availableCategories = CategoryList.getAvailableCategories();
								ArrayList<String> capList = new ArrayList<String>();
								// Keeps only requested categories that exist locally, in the
								// server's order. For example, requested [A, B, C] with available
								// [A, C] gives [A, C]. A null list leaves capList empty.
								for (int i = 0; capRequestList != null && i < capRequestList.size(); i++) {
									if (availableCategories.contains(capRequestList.get(i))) {
										capList.add(capRequestList.get(i));
									}
								}
								// Host mode saves the full profile; a limited account also records
								// a purchase under its login id.
								if (App.getInstance().isHostMode) {
									if (isLimited) {
										PurchaseStore.recordPurchase(user_login_id);
									}
									String productType = JsonHelper.getStringOrEmpty(jObj, "user_type");
									// An empty or missing user_type falls back to the TRANSFER
									// product type.
									String productTypeParam = AppUtils.nullToEmpty(productType).length() == 0 ? PurchaseUtils.ProductType.TRANSFER.getValue() : productType;
									String token = JsonHelper.getStringOrEmpty(jObj, "token");
									String tokenParam = token == null ? "" : token;
									PurchaseUtils.saveUser(
											txtUsername.getText().toString(),
											user_login_id,
											capList,
											false,
											isLimited,
											internet_use,
											show_warning,
											dontCalculateSpace,
											productTypeParam,
											tokenParam
									);
								} else {
									// Non-host mode keeps only the login and network flags;
									// categories and product type are not stored.
									SourceSessionManager.saveUser(
											txtUsername.getText().toString(),
											user_login_id,
											internet_use,
											show_warning,
											dontCalculateSpace
									);
								}

								// With internet chosen there are three outcomes. If internet use
								// is allowed with a warning, a Yes/No dialog is shown. If it is
								// allowed without a warning, a result is returned. If it is not
								// allowed, an error dialog undoes the saved user. Local Wi-Fi
								// always returns a result.
								if (App.getInstance().isConnected) {
									if (internet_use) {
										if (show_warning) {
											AlertDialog.Builder builder = new AlertDialog.Builder(this);
											builder.setTitle(R.string.warning);
											builder.setMessage(getString(R.string.text_internet_warning));
											builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Yes opens the transfer screen directly,
													// TargetActivity in host mode and SourceActivity
													// otherwise, instead of returning a result. No
													// finishes without setting one.
													Intent intent = new Intent(App.getContext(),
															App.getInstance().isHostMode ? TargetActivity.class : SourceActivity.class);
													startActivity(intent);
													finish();
												}
											});
											builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											});
											builder.show();
										} else {
											finishWithResult(false, "", "");
										}
									} else {
										progressDialog7 = AppUtils.replaceDialog(this, progressDialog7);
										progressDialog7.setErrorStyle(true);
										progressDialog7.setTitle(R.string.error);
										progressDialog7.setDescription(R.string.text_internet_not_available);
										progressDialog7.setPositiveButton(R.string.ok, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												progressDialog7.dismiss();
												if (App.getInstance().isHostMode) {
													// Removes the user saved just above, so a login
													// refused for internet use leaves no stored profile.
													PurchaseUtils.clearUser();
												} else {
													SourceSessionManager.clearUser();
												}
												setResult(RESULT_CANCELED, null);
												finish();
											}
										});
										progressDialog7.show();
									}
								} else {
									finishWithResult(false, "", "");
								}
							}
						}
					} else {
						if (jObj.has("description")) {
							// The server's description is shown verbatim.
							lblError.setText("" + jObj.getString("description"));
						} else {
							lblError.setText(R.string.invalid_userame_password);	
						}					
					}								
				} catch (JSONException e) {
					// Covers bad JSON and any missing required key in the login reply.
					e.printStackTrace();
					lblError.setText(R.string.login_error_message3);
				}				
			}
		} else if (task.progress == 2) {
			if (task.failed) {
				if (task.error != null) {
					// The error dialog is shown only when an error object exists; a failure
					// without one changes nothing on screen.
					DialogHelper.showError(this, task.error, false);
					App.getInstance().logger.log("Error in response TAG_REQUEST_GET_PROMO " +task.error);
				}
			} else if (task.result.equalsIgnoreCase("false")) {
				DialogHelper.showOkDialog(this, getString(R.string.error), getString(R.string.invalid_promo), true);
				App.getInstance().logger.log("Error in response TAG_REQUEST_GET_PROMO invalid promo code ");
			} else {		
				try {
					App.getInstance().logger.log("TAG_REQUEST_GET_PROMO Response received");
					JSONObject jObj = new JSONObject(task.result);					
					if (jObj.getString("success").equalsIgnoreCase("1")) {
						String iapId = jObj.getString("iap_id");
						String consumed = jObj.getString("consumed");
						// A consumed code is already tied to an account, so it is applied at once.
						// An unconsumed one is handed back to the caller as skipped, with its IAP
						// id and the trimmed password text as the promo code.
						if (consumed != null && consumed.equalsIgnoreCase("true")) {
							String userLoginId = jObj.getString("user_login_id");
							String chargeType = JsonHelper.getStringOrEmpty(jObj, "user_type");
							String chargeTypeParam = AppUtils.nullToEmpty(chargeType).length() == 0 ? PurchaseUtils.ProductType.TRANSFER.getValue() : chargeType;
							String token = JsonHelper.getStringOrEmpty(jObj, "token");
                            String tokenParam = token == null ? "" : token;
                            finishLoginWithToken(userLoginId, chargeTypeParam, tokenParam);
						}else {
							finishWithResult(true, iapId, txtPassword.getText().toString().trim());
						}										
					} else {
						// A success value other than "1" shows the same invalid-promo dialog as a
						// "false" body.
						DialogHelper.showOkDialog(this, getString(R.string.error), getString(R.string.invalid_promo), true);
					}								
				} catch (JSONException e) {
					// A malformed promo reply is only printed; the progress indicator is already
					// dismissed.
					e.printStackTrace();
				}				
			}			
		} else if (task.progress == 3) {
			// Every outcome, including parse failure, opens TargetActivity without trial. On
			// success the profile is saved again with the server's user_login_id in place of the
			// "0" stored by registerPurchase.
			try {
				JSONObject jObj = new JSONObject(task.result);
				if (jObj.getString("success").equalsIgnoreCase("1")) {
					String userLoginId = jObj.getString("user_login_id");
					String chargeType = JsonHelper.getStringOrEmpty(jObj, "user_type");
					String chargeTypeParam = AppUtils.nullToEmpty(chargeType).length() == 0 ? PurchaseUtils.ProductType.TRANSFER.getValue() : chargeType;
					PurchaseUtils.saveUser(
							AppUtils.getAndroidId(),
							userLoginId,
							CategoryList.getAvailableCategories(),
							true,
							false,
							false,
							false,
							false,
							chargeTypeParam,
							""
					);
					openTargetActivity(false);
				} else {
					openTargetActivity(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				openTargetActivity(false);
			}
		}
	}

	public final void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard for both fields' windows, whichever field has focus.
        imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
	}

	public final void setupBilling() {
		// When AppUtils.isQnx() is true, no billing starts; billingManager stays null and
		// onBuyClicked shows the not-supported error.
		if (!AppUtils.isQnx()) {
			showPleaseWait();
			billingManager = new BillingManager(this, true, this);
		}
	}

	public final void handleEmptyLogin(final String code) {
		hideKeyboard();
		lblError.setText("");
		// When connected, the user must first agree to switch to local Wi-Fi. Accepting clears
		// isConnected and goes on; Cancel leaves the screen as it is. When not connected, the code
		// goes on directly: an empty code finishes as skipped, any other starts a promo-code
		// request.
		if (App.getInstance().isConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(getString(R.string.internet_not_available_for_appstore_users));
			builder.setPositiveButton(R.string.use_local_wifi, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					App.getInstance().isConnected = false;
					if (code.length() == 0) {
						finishWithResult(true, "", "");
					} else {
						loginWithPromoCode(code);
					}
				}
			});
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No Login
				}
			});
			builder.show();
		} else {
			if (code.length() == 0) {
				finishWithResult(true, "", "");
			} else {
				loginWithPromoCode(code);
			}
		}
	}

	//Handle Billing

	@Override
	public void onSkuDetailsLoaded() {
		App.getInstance().logger.log("onSkuDetailsLoaded ");
		dismissProgress();
		SkuDetails product_details = billingManager.getSkuDetails(productId);
		if (product_details != null) {
			String price = product_details.getPrice();
			// Appends the store's formatted price to the buy label in parentheses.
			btnbuy.setText(getString(R.string.buy) + " (" + price + ")");
		}
	}

	@Override
	public void onBillingError(BillingErrorCode error) {
		dismissProgress();
		App.getInstance().logger.log("onBillingError => " + error);
		// FAILED_TO_INITIALIZE is only logged; every other billing error shows a generic dialog.
		if (error != BillingErrorCode.FAILED_TO_INITIALIZE) {
			DialogHelper.showOkDialog(self, "", getString(R.string.wrong), true);
		}
	}

	@Override
	public void onPurchaseComplete(boolean success) {
		// A failed or cancelled purchase only dismisses progress; nothing is recorded.
		if (!success) {
			dismissProgress();
			App.getInstance().logger.log("onPurchaseComplete => purchase not completed");
			return;
		}
		registerPurchase();
	}

	@Override
	public void dismissProgress() {
		super.dismissProgress();
	}

	@Override
	public void showProgress(String message) {
		super.showProgress(message);
	}

	public final void finishLoginWithToken(String userLoginId, String chargeTypeParam, String token) {
		// Records the purchase, then saves a profile keyed by the Android id with every available
		// category, before opening TargetActivity.
		PurchaseStore.recordPurchase(userLoginId);
		PurchaseUtils.saveUser(
				AppUtils.getAndroidId(),
				userLoginId,
				CategoryList.getAvailableCategories(),
				true,
				false,
				false,
				false,
				false,
				chargeTypeParam,
				token
		);
		openTrialTarget();
	}

	public final void registerPurchase() {
		dismissProgress();
		// Recorded with a null login id; a real id is not known until the registration reply
		// arrives.
		PurchaseStore.recordPurchase(null);
		App.getInstance().logger.log("In-App Added new purcahse ");
		// A registered user who already holds the TRANSFER product goes straight in, with no
		// server call.
		if (PurchaseUtils.hasProduct(PurchaseUtils.ProductType.TRANSFER.getValue()) && PurchaseUtils.isRegistered()) {
			openTargetActivity(false);
		} else {
			// Saves a placeholder profile with login id "0" so the purchase is usable before
			// registration completes. The tag-3 reply overwrites it on success.
			PurchaseUtils.saveUser(
					AppUtils.getAndroidId(),
					"0",
					CategoryList.getAvailableCategories(),
					true,
					false,
					false,
					false,
					false,
					PurchaseUtils.ProductType.TRANSFER.getValue(),
					""
			);
			showProgress(getString(R.string.please_wait));
			App.getInstance().logger.log("In-App trying to register purchase ");
			if (apiTask != null) {
				apiTask.listener = null;
				apiTask = null;
			}
			apiTask = new HttpPostTask(SmartioConfig.inappUsersUrl);
			apiTask.progress = 3;
			apiTask.addParam("imei", DeviceInfo.getDeviceId());
			apiTask.addParam("os", DeviceInfo.getOsName(false));
			apiTask.addParam("model", DeviceInfo.getDeviceModel());
			apiTask.addParam("code", AppUtils.nullToEmpty(promoCode).length() > 0 ? promoCode : "NA");
			apiTask.listener = this;
			apiTask.execute();
		}
	}

	public void onBuyClicked(View v) {
		// Shows the not-supported error when billing never started, is not ready, or isQnx() is
		// true.
		if (billingManager == null || !billingManager.isReady() || AppUtils.isQnx()) {
			DialogHelper.showError(this, new Error(getString(R.string.inapp_not_supported)), false);
		} else {
			showProgress(getString(R.string.please_wait));
			App.getInstance().logger.log("Trying to purchase Google Play Store ...");
			SkuDetails product_details = billingManager.getSkuDetails(productId);
			billingManager.launchPurchaseFlow(this, product_details);
		}
	}

	public void onContinueClicked(View v) {
		// Purchasers go straight in. Others must confirm a trial, and Yes opens it only if the
		// trial is still unused, so a second confirmation does nothing.
		if (PurchaseStore.hasPurchased()) {
			openTargetActivity(false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.confirm_trial_support1) + " 2 " +getString(R.string.confirm_trial_support2));			
			builder.setPositiveButton((R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!AppUtils.isTrialUsed()) {
						PurchaseUtils.setTrialUsed();
						openTargetActivity(true);
					}
				}
			});
			builder.setNeutralButton((R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.show();
		}
	}

	public final void loginWithPromoCode(String code) {
		showProgress(getString(R.string.please_wait));
		App.getInstance().logger.log("Trying to login with Promo Code ... ");
		if (apiTask != null) {
			apiTask.listener = null;
			apiTask = null;
		}
		apiTask = new HttpPostTask(SmartioConfig.productIdUrl);
		apiTask.addParam("code", code.trim());
		apiTask.addParam("os", AppUtils.isQnx() ? "blackberry" : "android");
		apiTask.addParam("imei", DeviceInfo.getDeviceId());
		apiTask.addParam("model", DeviceInfo.getDeviceModel());
		apiTask.addParam("lang", "" + locale.getDisplayName());
		// Tag 2 routes the reply to the promo-code branch of onTaskComplete.
		apiTask.progress = 2;
		apiTask.listener = this;
		apiTask.execute();
	}
}
