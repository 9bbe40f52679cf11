/*
 * Bridges the game's payment interface to the Bill helper. onActivityCreate reads the configured
 * keys to find the public key and the product ids, creates the Bill, and starts loading product
 * details and owned purchases. pay blocks its calling thread, polling every 100 ms, until either
 * the UI-thread buy attempt fails or onActivityResult records the purchase outcome. Both of those
 * clear the shared volatile payReturn flag. exitCheck closes the billing connection and ends the
 * process.
 */
package net.dranonex.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;

import net.dranonex.game.GameActivity;
import net.dranonex.pay.bill.Bill;
import net.dranonex.pay.bill.ConsumePurchase;

public class GamePay extends net.dranonex.game.GamePay {
	
	public String TAG = "Google Bill SDK";
	
	/**
	 * pay returns the ordinal of this value, so it must be set before payReturn is cleared.
	 */
	public PayResult payResult = PayResult.eResultNull;
	public ExitResult exitResult = ExitResult.eExitNull;
	
	public String payPoint = null;
	
	private Bill bill = null;
	
	// 支付等待标记，由界面线程或支付回调清除
	volatile boolean payReturn = true;
	
	@Override
	public void onActivityCreate() {
		Log.d(TAG, "init");
		
		String appId = null;
		String val;
		String[] idSet;
		ArrayList<String> skuList = new ArrayList<String>();
		// Keys ending in ".id" supply product ids, and the "appid" key supplies the base64 public
		// key that Bill uses to verify purchase signatures.
		for(final String key : keyValue.keySet().toArray(new String[0])){
			val = getKeyValue(key);
			Log.d(TAG," s: " + key + " valuse: " + val);
			if(key.trim().endsWith(".id")){
				skuList.add(val.trim());
				Log.d("purchase", val.trim());
			}if(key.trim().equals("appid")) {
				appId = val.trim();
				Log.d("base64", val.trim());
			}
		}
		idSet = skuList.toArray(new String[0]);
		
		// Without the key no purchase can be verified, so the process exits with status -3 instead
		// of creating a Bill.
		if(appId == null) {
			Log.e("数据加载","未找到应用秘钥");
			System.exit(-3);
		}
		
		bill = new Bill(GameActivity.self, appId);
		bill.loadSkuDetails(idSet);
		
		// 设定消耗型号
		bill.loadPurchases();
		// The lookup key is built from the product id value, not from the config key, e.g. id
		// "gem100" reads "gem100.isConsume". Only the exact string "true" marks the product
		// consumable.
		for(String n : skuList) {
			val = getKeyValue(n + ".isConsume");
			if(val != null && val.equals("true")) {
				ConsumePurchase.addConsumePurchase(n);
			}
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("提示", "Call onActivityResult");
		switch (requestCode) {
		case Bill.BUY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				if (bill.checkBuyState(resultCode, data)) {
					payResult = PayResult.eResultOK;
				} else {
					payResult = PayResult.eResultFailed;
				}
			} else if (requestCode == Bill.BUY_REQUEST_CODE) {
				payResult = PayResult.eResultFailed;
				Log.e("提示", "购买意图返回失败");
			} else {
				payResult = PayResult.eResultFailed;
				Log.e("未知返回值", "" + resultCode);
			}
			// payReturn is cleared last, so the loop in pay reads the final payResult.
			payPoint = null;

			payReturn = false;
			break;
		}
	}

	@Override
	public int pay(final String point) {
		Log.d(TAG, "PAY STAR : " + point);
		// Set before posting the runnable, so a fast failure on the UI thread that clears the flag
		// is not overwritten afterwards.
		payReturn = true;
		GameActivity.self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG+"id: ", getKeyValue(point+".id"));
				payPoint = getKeyValue(point+".id");
				// buy returns false only when the request never starts, so no activity result will
				// come; the loop must be released here.
				if(! bill.buy(payPoint)) {
					payResult = PayResult.eResultFailed;
					payReturn = false;
				}
			}
		});
		// The calling thread is blocked until payReturn clears. An interrupt returns the
		// eResultNull ordinal and leaves payReturn set.
		while(payReturn) {
			try {
				Thread.sleep(100);
				Log.d("net.dranonex.pay.GamePay","pay sleep 100");
			} catch (InterruptedException e) {
				Log.d("net.dranonex.pay.GamePay","pay sleep exception");
				return PayResult.eResultNull.ordinal();
			}
		}
		return payResult.ordinal();
	}

	@Override
	public void moreApp() {
	}

	@Override
	public int needMoreApp() {
		return 0;
	}

	@Override
	public int exitCheck() {
		try {
			bill.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameActivity.self.finish();
		Process.killProcess(Process.myPid());
		exitResult = ExitResult.eExitOK;
		return exitResult.ordinal();
	}

}
