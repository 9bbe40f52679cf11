/*
 * Holds one product-detail map for the whole process. getProductList makes the single instance
 * lazily under the class lock, addProduct stores each DETAILS_LIST JSON under its productId, and
 * isExist answers from that map. Every instance method locks the same instance.
 */
package net.dranonex.pay.bill;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The SKU details that getSkuDetails answered, one list for the process, keyed by productId.
 */
public class ProductList {

	private static ProductList productList = null;

	/**
	 * A LinkedHashMap keeps the order of addition for show; a repeated productId replaces the
	 * earlier JSON and keeps its old position.
	 */
	private LinkedHashMap<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();

	public static synchronized ProductList getProductList() {
		if (productList == null) {
			productList = new ProductList();
		}
		return productList;
	}

	// 一条 DETAILS_LIST 的商品 JSON
	public synchronized void addProduct(String details) {
		// A string that is not JSON, or that has no productId, is logged and skipped, so isExist
		// stays false for it.
		try {
			JSONObject product = new JSONObject(details);
			products.put(product.getString("productId"), product);
		} catch (JSONException e) {
			Log.e("商品信息", "无法解析: " + details);
		}
	}

	public synchronized void show() {
		for (JSONObject product : products.values()) {
			Log.d("商品信息", product.toString());
		}
	}

	public synchronized boolean isExist(String productId) {
		return products.containsKey(productId);
	}
}
