/*
 * Turns the purchase screen's result Intent into a BuyResult once, in getBuyResult; isSuccess and
 * show then read only the two stored fields.
 */
package net.dranonex.pay.bill;

import android.content.Intent;
import android.util.Log;

/**
 * The purchase screen's answer as it reaches onActivityResult.
 */
public class BuyResult {

	/**
	 * The -1 stays when data is null or has no RESPONSE_CODE, so isSuccess is false then; only 0
	 * counts as success.
	 */
	private int responseCode = -1;

	private String purchaseData = null;

	// data 可能为 null
	public static BuyResult getBuyResult(Intent data) {
		BuyResult result = new BuyResult();
		if (data != null) {
			result.responseCode = data.getIntExtra("RESPONSE_CODE", -1);
			result.purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		}
		return result;
	}

	public boolean isSuccess() {
		return responseCode == 0;
	}

	public void show() {
		Log.d("购买结果", "RESPONSE_CODE: " + responseCode + " 购买数据: " + purchaseData);
	}
}
