package net.dranonex.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start (not in the default test set): GameActivity with the Play Store stand-in,
 * then pay(point) for each point of -Dpoints and exitCheck(), printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		GameRun run = GameRun.start();
		// Points default to coin,vip; each one is trimmed, so "coin, vip" also works.
		for (String point : System.getProperty("points", "coin,vip").split(",")) {
			// values() throws if pay answers a number outside PayResult's ordinals.
			System.out.println("pay(" + point + ") = " + GamePay.PayResult.values()[run.pay(point.trim())]);
		}
		System.out.println("exitCheck() = " + GamePay.ExitResult.values()[run.activity.gamePay.exitCheck()]);
	}
}
