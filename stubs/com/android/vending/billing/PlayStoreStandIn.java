/*
 * Purchases recorded by answer are listed by getPurchases and removed by consumePurchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service (not Google's code), for runs and tests. Its
 * purchase screen answers unpaid unless a test's own call to setPaying(true) makes it pay; a paid
 * purchase is owned until consumed, and its signature is random bytes that no key made.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {

	private Context pContext;

	private boolean paying = false;

	// purchaseToken -> { productId, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE }
	private LinkedHashMap<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public PlayStoreStandIn(Context context) {
		pContext = context;
	}

	public synchronized void setPaying(boolean pay) {
		paying = pay;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0, whatever the version or type, unlike Google Play, which answers a nonzero code
		// when billing is unavailable.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Only productId, type and title, while Google Play also sends price fields.
				details.add(new JSONObject().put("productId", id).put("type", type).put("title", id).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(packageName)
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(pContext, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	// 购买界面对 BUY_INTENT 的回答
	public synchronized Instrumentation.ActivityResult answer(Intent screen) {
		Intent data = new Intent();
		if (!paying) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		String purchase;
		try {
			purchase = new JSONObject().put("packageName", screen.getPackage())
					.put("productId", screen.getStringExtra("productId"))
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", screen.getStringExtra("developerPayload"))
					.put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		byte[] signature = new byte[256];
		new SecureRandom().nextBytes(signature);
		owned.put(token, new String[] { screen.getStringExtra("productId"), purchase,
				Base64.encodeToString(signature, Base64.NO_WRAP) });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchase);
		data.putExtra("INAPP_DATA_SIGNATURE", owned.get(token)[2]);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			ids.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	// 移除已拥有的 token 回答 0，否则 8（未拥有该商品）
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
