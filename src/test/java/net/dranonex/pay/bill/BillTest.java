/*
 * Tests Bill end to end through GameRun and the store object. They cover binding and product
 * loading at start, pay for a cancelled, an unverifiable and an unknown point, consuming on
 * relaunch, the service-error toast, and unbinding on exit.
 */
package net.dranonex.pay.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.dranonex.game.GamePay.ExitResult;
import net.dranonex.game.GamePay.PayResult;
import net.dranonex.game.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillTest {

	/**
	 * Asks the store directly, not through Bill, so the check sees what the store still owns after
	 * Bill has acted.
	 */
	private static ArrayList<String> owned(GameRun run) {
		return run.store.getPurchases(3, "net.dranonex.game", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void startBindsBillingAndLoadsEveryProduct() throws Exception {
		GameRun.start();
		assertTrue(ProductList.getProductList().isExist("coin_pack"));
		assertTrue(ProductList.getProductList().isExist("vip_pass"));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void paidPurchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
		GameRun run = GameRun.start();
		// With paying on, the screen pays and the store records vip_pass, but the signature does
		// not verify, so pay fails while the purchase stays owned.
		run.store.setPaying(true);
		assertEquals(PayResult.eResultFailed.ordinal(), run.pay("vip"));
		assertEquals(1, run.screens);
		assertEquals("[vip_pass]", owned(run).toString());
	}

	@Test
	public void cancelledPurchaseFails() throws Exception {
		GameRun run = GameRun.start();
		// Paying is off by default, so the single screen cancels and the store owns nothing.
		assertEquals(PayResult.eResultFailed.ordinal(), run.pay("coin"));
		assertEquals(1, run.screens);
		assertTrue(owned(run).isEmpty());
	}

	@Test
	public void pointTheSettingsLackFailsAtOnceWithToast() throws Exception {
		GameRun run = GameRun.start();
		// gold has no product in the settings, so pay fails before any screen opens. The idle lets
		// the posted toast appear before its text is read.
		assertEquals(PayResult.eResultFailed.ordinal(), run.pay("gold"));
		assertEquals(0, run.screens);
		ShadowLooper.idleMainLooper();
		assertEquals("购买失败 此商品尚未注册", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startConsumesOwnedConsumableAndKeepsTheRest() throws Exception {
		GameRun run = GameRun.start();
		// Both purchases stay owned because neither signature verifies. The relaunch makes Bill
		// query the owned items again; only coin_pack is consumed, so the test waits for it to go
		// and then checks that vip_pass remains.
		run.store.setPaying(true);
		run.pay("vip");
		run.pay("coin");
		assertEquals("[vip_pass, coin_pack]", owned(run).toString());
		run.launch();
		GameRun.until(() -> !owned(run).contains("coin_pack"));
		assertEquals("[vip_pass]", owned(run).toString());
	}

	@Test
	public void billResponseShowsToastForServiceError() throws Exception {
		GameRun.start();
		// Response code 6 is not OK and brings the network-error toast.
		assertFalse(BillResponse.isOk(6, "测试"));
		ShadowLooper.idleMainLooper();
		assertEquals("网络链接错误，请尝试开启VPN", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitUnbindsBillingAndFinishes() throws Exception {
		GameRun run = GameRun.start();
		// exitCheck answers eExitOK, finishes the activity and leaves exactly one unbound
		// connection, the billing one made at start.
		assertEquals(0, run.activity.gamePay.needMoreApp());
		assertEquals(ExitResult.eExitOK.ordinal(), run.activity.gamePay.exitCheck());
		assertTrue(run.activity.isFinishing());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
