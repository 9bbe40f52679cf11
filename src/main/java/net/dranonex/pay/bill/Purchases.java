/*
 * Keeps the latest getPurchases answer for the process. upDate swaps in all four lists from the
 * Bundle and derives tokenList from each purchase JSON. getToken then finds a productId's index in
 * idList and reads the token at that index. All instance methods synchronize on the one instance.
 */
package net.dranonex.pay.bill;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The owned purchases that getPurchases answered, one set for the process. The id and token
 * lists are parallel by index.
 */
public class Purchases {

	private static Purchases purchases = null;

	private ArrayList<String> idList = new ArrayList<String>();
	private ArrayList<String> tokenList = new ArrayList<String>();
	private ArrayList<String> dataList = new ArrayList<String>();
	private ArrayList<String> signatureList = new ArrayList<String>();

	public static synchronized Purchases getPurchases() {
		if (purchases == null) {
			purchases = new Purchases();
		}
		return purchases;
	}

	// 以新的查询结果替换原有内容
	public synchronized void upDate(Bundle ownedItems) {
		idList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The list is built fresh in data order, and an entry that cannot be parsed adds null
		// instead, so each token sits at the same index as its data entry.
		tokenList = new ArrayList<String>();
		for (String data : dataList) {
			try {
				tokenList.add(new JSONObject(data).getString("purchaseToken"));
			} catch (JSONException e) {
				Log.e("已拥有商品", "无法解析: " + data);
				tokenList.add(null);
			}
		}
	}

	public synchronized void show() {
		for (int i = 0; i < idList.size(); i++) {
			Log.d("已拥有商品", idList.get(i) + " : " + dataList.get(i) + " 签名: " + signatureList.get(i));
		}
	}

	public synchronized String getToken(String productId) {
		// indexOf takes the first match, so a productId listed twice gives its first token; an
		// unknown id gives -1 and thus null.
		int i = idList.indexOf(productId);
		return i < 0 ? null : tokenList.get(i);
	}

	/**
	 * Returns the held list itself, and upDate assigns new lists rather than clearing them, so a
	 * list a caller fetched earlier keeps the older contents.
	 */
	public synchronized ArrayList<String> getIdList() {
		return idList;
	}

	public synchronized ArrayList<String> getTokenList() {
		return tokenList;
	}
}
