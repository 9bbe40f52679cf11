package net.dranonex.game;

import android.content.Intent;

import java.util.Properties;

/**
 * The game's pay plug-in: GameActivity fills keyValue from the settings file, calls
 * onActivityCreate() and hands on onActivityResult; the game calls the rest.
 */
public abstract class GamePay {

	/**
	 * pay answers with a PayResult ordinal; GameStart and the tests map it back through values().
	 */
	public enum PayResult { eResultNull, eResultOK, eResultFailed }

	/**
	 * exitCheck answers with an ExitResult ordinal.
	 */
	public enum ExitResult { eExitNull, eExitOK }

	// 设置文件中的键值
	public Properties keyValue = new Properties();

	// 没有该键时返回 null
	public String getKeyValue(String key) {
		return keyValue.getProperty(key);
	}

	public abstract void onActivityCreate();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract int pay(String point);

	public abstract void moreApp();

	public abstract int needMoreApp();

	public abstract int exitCheck();
}
