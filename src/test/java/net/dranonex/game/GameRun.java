/*
 * Drives GameActivity under Robolectric the way the game would. start registers the store object
 * as the service behind the billing intent before launch, so the activity's bind reaches it in the
 * same process. launch then waits until every product named in the settings is loaded. pay runs
 * the game's pay call on its own thread while until idles the main looper, and each purchase
 * screen that opens is answered by the store and fed back as an activity result.
 */
package net.dranonex.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;

import net.dranonex.pay.bill.ProductList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Runs the game under Robolectric: binds the Play Store stand-in for Bill's intent, launches
 * GameActivity and plays the game's part (pay from a game thread while the main looper runs).
 */
public class GameRun {

	public PlayStoreStandIn store;

	public GameActivity activity;

	// 购买界面出现的次数
	public int screens = 0;

	public static GameRun start() throws Exception {
		GameRun run = new GameRun();
		Application app = RuntimeEnvironment.getApplication();
		run.store = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), run.store);
		run.launch();
		return run;
	}

	// 启动 GameActivity，等到每个商品的信息都已载入
	public void launch() throws Exception {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
		// 立即交付服务连接：Bill 的线程只等它 3 秒，冷启动时其余生命周期可能更久
		ShadowLooper.idleMainLooper();
		activity = controller.start().postCreate(null).resume().visible().get();
		// Each settings key ending in .id names a product whose trimmed value must appear in
		// ProductList; if the service never lists it, until fails the run after 10 s.
		for (String key : activity.gamePay.keyValue.stringPropertyNames()) {
			if (key.endsWith(".id")) {
				String id = activity.gamePay.getKeyValue(key).trim();
				until(() -> ProductList.getProductList().isExist(id));
			}
		}
	}

	// 游戏线程调用 pay(point)，商店替身的购买界面作答
	public int pay(String point) throws Exception {
		// A one-slot array lets the lambda hand back the result; -1 stays there if pay throws on
		// the game thread.
		int[] result = { -1 };
		Thread game = new Thread(() -> result[0] = activity.gamePay.pay(point));
		game.start();
		// Each pass answers at most one started screen. The loop ends only when the game thread
		// has returned, so a pay that opens no screen, such as an unknown point, still finishes.
		until(() -> {
			IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			if (screen != null) {
				screens++;
				Instrumentation.ActivityResult answer = store.answer(screen.intent);
				shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
			}
			return !game.isAlive();
		});
		return result[0];
	}

	// 运行主线程消息循环，直到条件成立（最多 10 秒）
	public static void until(Callable<Boolean> done) throws Exception {
		// 500 passes with a 20 ms sleep make the 10 s limit. The condition is tested right after
		// each idle, so one that is already true returns without sleeping.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("10 秒内未完成", false);
	}
}
