/*
 * Wraps the Play Store in-app billing service, API version 3, to buy or confirm ownership of one
 * product at a time. The constructor binds to the service, and the binder arrives later in
 * onServiceConnected, so makePurchase depends on that having happened. makePurchase reports an
 * already owned SKU straight to the listener or starts the store's buy flow. The host activity
 * must pass its onActivityResult data to handleIntentResult to finish a purchase, and call
 * stopBillingService when done.
 */
package com.dorvorio.eatbyapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dorvorio.eatbyapp.listener.OnPurchaseCompletedListener;

import java.util.ArrayList;

public class InAppPurchaseUtil implements ServiceConnection {

	/**
	 * Tags the buy flow's activity result so handleIntentResult can tell it apart from the
	 * activity's other requests.
	 */
	private final int REQUEST_CODE = 10001;
	private int responseCode;
	private IInAppBillingService billingService;
	private Activity activity;
	private String product_sku;
	private OnPurchaseCompletedListener listener;

	public InAppPurchaseUtil(Activity activity, OnPurchaseCompletedListener listener) {
		this.activity = activity;
		this.listener = listener;
		initialize();
	}

	private void initialize() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous, so billingService stays null until onServiceConnected runs.
		activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	public void makePurchase(String product_sku) {
		this.product_sku = product_sku;

		// A null SKU skips the store and reports null to the listener at once.
		if (product_sku != null) {
			try {
				Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
				responseCode = ownedItems.getInt("RESPONSE_CODE");

				// A response code of 0 means the billing call succeeded. Any other code shows a
				// toast, and the listener is not called.
				if (responseCode == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

					// An already owned SKU completes at once without showing the purchase screen.
					if (ownedSkus.contains(product_sku)) listener.onPurchaseCompleted(product_sku);
					else {
						Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), product_sku, "inapp", "");
						responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

						if (responseCode == 0) {
							// The pending intent opens the store's purchase screen, and its result
							// comes back through the activity's onActivityResult.
							PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

							activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
									REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						}
						else Toast.makeText(activity, "Could not purchase the product at the moment.", Toast.LENGTH_LONG).show();
					}
				}
				else Toast.makeText(activity, "Could not get purchase information at the moment.", Toast.LENGTH_LONG).show();
			}
			catch (RemoteException error) {
				error.printStackTrace();
			}
			catch (IntentSender.SendIntentException error) {
				error.printStackTrace();
			}
		}
		else listener.onPurchaseCompleted(null);
	}

	public boolean handleIntentResult(int requestCode, int resultCode, Intent data) {
		boolean result;

		// A cancelled purchase, or a result for any other request code, reports null to the
		// listener and returns false.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			listener.onPurchaseCompleted(product_sku);
			result = true;
		}
		else {
			listener.onPurchaseCompleted(null);
			result = false;
		}

		return result;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}

	public void stopBillingService() {
		// Unbinds only while connected; after a disconnect the field is null and nothing is done.
		if (billingService != null) activity.unbindService(this);
	}

}
