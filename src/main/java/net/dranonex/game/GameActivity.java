package net.dranonex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The game's launcher activity: makes the pay plug-in, fills its key values from
 * assets/pay.properties and hands the purchase screen's answer on to it.
 */
public class GameActivity extends Activity {

	/**
	 * Set in onCreate, so it holds the activity created last.
	 */
	public static GameActivity self = null;

	// 支付插件，游戏经它调用 pay、exitCheck、moreApp、needMoreApp
	public GamePay gamePay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		gamePay = new net.dranonex.pay.GamePay();
		// Settings load before onActivityCreate so the plug-in sees them when it starts; if the
		// file is missing or unreadable, this only logs and keyValue stays empty.
		try (Reader settings = new InputStreamReader(getAssets().open("pay.properties"), "UTF-8")) {
			gamePay.keyValue.load(settings);
		} catch (IOException e) {
			Log.e("设置文件", "读取 pay.properties 失败", e);
		}
		gamePay.onActivityCreate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gamePay.onActivityResult(requestCode, resultCode, data);
	}
}
