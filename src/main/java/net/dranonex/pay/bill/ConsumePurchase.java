/*
 * Consumes purchased items through the billing service on background threads, skipping products
 * not registered as consumable. The static consumeList, filled by addConsumePurchase, decides
 * which ids are consumed; while it is null, every product is. Both consume overloads start a
 * thread and return immediately; the class lock covers only starting the thread, not the remote
 * calls.
 */
package net.dranonex.pay.bill;

import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class ConsumePurchase {

	/**
	 * Null means no restriction; once any id is added, only listed ids are consumed.
	 */
	private static ArrayList<String> consumeList = null;
	
	protected static void consume(final IInAppBillingService service, final String packageName,final String productId,
			final String token) {
		synchronized (ConsumePurchase.class) {
			new Thread(new Runnable() {
				public void run() {
					_consume(service, packageName, productId, token);
				}
			}).start();
		}
	}

	/**
	 * Ids and tokens are paired by index, so the token list must be at least as long as the id
	 * list.
	 */
	protected static void consume(final IInAppBillingService service, final String packageName,final ArrayList<String> productIdList,
			final ArrayList<String> token) {

		synchronized (ConsumePurchase.class) {
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < productIdList.size(); i++) {
						_consume(service, packageName, productIdList.get(i), token.get(i));

					}
				}
			}).start();
		}

	}

	private static void _consume(IInAppBillingService service, String packageName,String productId,String token) {
		
		if (!isConsume(productId)) {
			Log.d("消耗商品", "不需要被消耗的商品:" + productId);
			return;
		}
		
		try {
			System.out.println("token:" +token);
			// Failure codes are logged by BillResponse and not retried.
			int response = service.consumePurchase(3, packageName, token);
			if (BillResponse.isOk(response, "消耗商品")) {
				Log.d("消耗商品", "成功消耗商品:" + productId);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// 未设定消耗列表时，所有商品都视为消耗型
	private static boolean isConsume(String productId) {
		if (consumeList == null) {
			return true;
		}
		for (String i : consumeList) {
			if (i.equals(productId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the list on first use; duplicate ids are harmless because isConsume only tests
	 * membership.
	 */
	public static void addConsumePurchase(String[] productIdList) {

		if (consumeList == null) {
			consumeList = new ArrayList<String>();
		}
		for (String i : productIdList) {
			consumeList.add(i);
		}
	}

	public static void addConsumePurchase(String productId) {

		if (consumeList == null) {
			consumeList = new ArrayList<String>();
		}
		consumeList.add(productId);
	}

}
