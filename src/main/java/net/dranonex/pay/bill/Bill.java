/*
 * Wraps the in-app billing AIDL service for one activity. The constructor binds the service, and
 * the bind callback probes which API versions support in-app and subscription items.
 * loadSkuDetails, buy and loadPurchases each run on a new thread and synchronize on this Bill, so
 * their remote calls run one at a time; each first waits for the binding through testConnService.
 * For a purchase, buy launches the purchase intent, the activity passes the result to
 * checkBuyState, which verifies the signature and reloads owned purchases, and loadPurchases then
 * hands owned items to ConsumePurchase.
 */
package net.dranonex.pay.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class Bill implements AutoCloseable {

	/**
	 * Sent as the developer payload with every buy intent.
	 */
	public static final String DEVELOPER_PAY_LOAD = "qwer+y8c/QFDXvK888+JTFn4uQZbPiQJo4pf9RzJ";

	/**
	 * An activity result with this request code belongs to a purchase started by buy.
	 */
	public static final int BUY_REQUEST_CODE = 0;

	/**
	 * Static so that BillResponse and ConsumePurchase can reach it through showMessage; each new
	 * Bill replaces it.
	 */
	private static BillToast TOAST = null;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private IInAppBillingService pService;
	private ServiceConnection pServiceConn;

	private Activity pContext;

	private String pPackageName = null;

	private String pPublicKey = null;

	/**
	 * True from conn() until the service connects or disconnects; testConnService stops waiting
	 * once it turns false.
	 */
	private boolean isConnecting = false;
	
	// 是否支持消耗型购买
	private boolean pIsBillingInappVersionV3 = true;
	// 是否支持包月订阅-v3
	private boolean pIsBillingSubsVersionV3 = true;
	// 是否支持包月订阅-v5
	private boolean pIsBillingSubsVersionV5 = true;

	// 商品信息列表
	private ProductList productList = null;
	// 已购买商品列表
	private Purchases purchases = null;
	// 购买结果
	private BuyResult buyResult = null;

	private int potatoNumber = 0;

	// Googleplay
	public Bill(Activity context, String base64PublicKey) {

		TOAST = new BillToast(context);

		pContext = context;

		pPackageName = pContext.getPackageName();

		pPublicKey = base64PublicKey;

		productList = ProductList.getProductList();
		purchases = Purchases.getPurchases();

		conn();
	}

	private void conn() {

		isConnecting = true;

		pServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				pService = null;
				isConnecting = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d("ServiceConnect", "链接成功");
				isConnecting = false;
				pService = IInAppBillingService.Stub.asInterface(service);
				
				try {
					// A non-OK response, including a logged error code from BillResponse, disables
					// in-app requests in testConnService.
					if (BillResponse.isOk(pService.isBillingSupported(
							3, pPackageName, ITEM_TYPE_INAPP), "检测Billing是否支持消耗式购买")) {
						Log.d("BillingSupported", "支持消耗式购买");
					} else {
						pIsBillingInappVersionV3 = false;
						Log.e("BillingSupported", "不支持消耗式购买");
						
					}
					if (BillResponse.isOk(pService.isBillingSupported(
							5, pPackageName, ITEM_TYPE_SUBS), "检测Billing是否支持订阅更新")) {
						Log.d("BillingSupported", "支持订阅更新");
						Log.d("BillingSupported", "支持订阅式购买");
					} else {
						pIsBillingSubsVersionV5 = false;
						Log.e("BillingSupported", "不支持订阅更新");
						
					}
					// The version 3 subscription probe runs only when version 5 fails; if version
					// 5 succeeds, pIsBillingSubsVersionV3 stays true.
					if(!pIsBillingSubsVersionV5){// V3
						if (BillResponse.isOk(pService.isBillingSupported(
								3, pPackageName, ITEM_TYPE_SUBS), "检测Billing是否支持订阅式购买")) {
							Log.d("BillingSupported", "支持订阅式购买");
						} else {
							pIsBillingSubsVersionV3 = false;
							Log.e("BillingSupported", "不支持订阅式购买");
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}

		};

		// Setting the package limits the bind to the store app's billing service.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		pContext.bindService(serviceIntent, pServiceConn,
				Context.BIND_AUTO_CREATE);

	}

	// 断开链接
	@Override
	public void close() throws Exception {
		// Unbinds only when a service is connected; while pService is null, close does nothing.
		if (pService != null) {
			pContext.unbindService(pServiceConn);
		}
	}

	// 加载商品信息
	public void loadSkuDetails(final String... items) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (Bill.this) {
					// Passing null skips the version checks and only waits for the binding.
					if (testConnService(null)) {

						ArrayList<String> skuList = new ArrayList<String>();
						for (String item : items) {
							skuList.add(item);
						}

						for (String item : items) {
							Log.d("billggggggggggggggg", item);
						}

						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

						try {
							Log.d(" billggggggggg " , pContext.getPackageName());
							Bundle skuDetails = pService.getSkuDetails(
									3, pContext.getPackageName(), ITEM_TYPE_INAPP,
									querySkus);
							int response = skuDetails.getInt("RESPONSE_CODE");
							// 提示消息
							if (BillResponse.isOk(response,
									"查询商品信息")) {
								Log.d("查询商品信息", "成功");

								ArrayList<String> responseList = skuDetails
										.getStringArrayList("DETAILS_LIST");
								
								// Each entry of DETAILS_LIST is handed to productList, which buy
								// later consults.
								for (String r : responseList) {
									productList.addProduct(r);
								}

								productList.show();
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}).start();

	}

	// 购买商品
	public boolean buy(final String productID) {

		// Returns true as soon as the request thread starts, not when the purchase succeeds; the
		// outcome arrives later through the activity result.
		if (productList.isExist(productID)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (Bill.this) {
						if (testConnService(ITEM_TYPE_INAPP)) {
							try {
								// 获取购买实例Intent
								Bundle buyIntentBundle = pService.getBuyIntent(
										3, pContext.getPackageName(), productID,
										ITEM_TYPE_INAPP, Bill.DEVELOPER_PAY_LOAD);

								int response = buyIntentBundle
										.getInt("RESPONSE_CODE");

								// 提示消息
								if (BillResponse.isOk(response, "获取购买实例")) {
									Log.d("获取购买实例", "成功");
									PendingIntent pendingIntent = buyIntentBundle
											.getParcelable("BUY_INTENT");
									// The result comes back to the activity's onActivityResult
									// with BUY_REQUEST_CODE, and from there to checkBuyState.
									pContext.startIntentSenderForResult(
											pendingIntent.getIntentSender(),
											Bill.BUY_REQUEST_CODE,
											new Intent(), 0, 0, 0);

								}
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
			return true;
		} else {
			showMessage("购买失败 此商品尚未注册");
			return false;
		}
	}

	// 检测购买状态
	public boolean checkBuyState(int resultCode, Intent data) {

		buyResult = BuyResult.getBuyResult(data);

		if (buyResult.isSuccess()) {
			// A purchase counts only if INAPP_DATA_SIGNATURE verifies INAPP_PURCHASE_DATA against
			// the public key; a null intent fails.
			if (data == null || !verifyPurchase(
					data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				Log.e("提示", "购买签名校验失败");
				return false;
			}
			Log.d("提示", "购买成功");
			showMessage("购买成功");
			buyResult.show();
			
			// Reloading owned purchases ends in tryConsume, so a newly bought consumable is
			// consumed and can be bought again.
			loadPurchases();
			
			return true;
		} else {
			return false;
		}
	}

	// 使用应用公钥校验购买数据签名
	private boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || pPublicKey == null) {
			return false;
		}
		try {
			// The key is a base64 X.509 RSA public key, and the signature is SHA1withRSA over the
			// UTF-8 bytes of the data. Any decoding or crypto exception yields false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(pPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 加载已购买的商品消息
	public void loadPurchases() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (Bill.this) {
					if (testConnService(null)) {
						try {
							
							// 查询已拥有商品的资源 Bundle
							Bundle ownedItems = pService.getPurchases(3, pContext.getPackageName(),
									ITEM_TYPE_INAPP, null);
							int response = ownedItems.getInt("RESPONSE_CODE");

							if (BillResponse.isOk(response, "查询已拥有商品")) {
								Log.d("提示", "查询已拥有商品成功");
								
								// 更新购买信息
								purchases.upDate(ownedItems);
								
								// 展示已拥有商品
								purchases.show();
								
								// Consumption runs after the owned list is refreshed, so the ids
								// and tokens come from the current response.
								tryConsume();
							}
							
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	// 测试是否可以调用远程服务
	private boolean testConnService(String type) {

		// 判断当前Billing版本是否支持本次请求
		if(type != null) {
			// In-app requests need the version 3 in-app flag, and subscription requests check only
			// the version 3 subscription flag.
			if(type.equals(ITEM_TYPE_INAPP)) {
				if(!pIsBillingInappVersionV3) {
					return false;
				}
			} else if(type.equals(ITEM_TYPE_SUBS)) {
				if(!pIsBillingSubsVersionV3) {
					return false;
				}
			}
		}
		
		// Waits up to 30 × 100 ms = 3 s while a bind is pending, returning true as soon as the
		// service appears. If connecting ends or time runs out, it starts a new bind and returns
		// false, so the caller's request is dropped rather than retried.
		if (pService == null) {
			for (int i = 0; i < 30; i++) {
				if (!isConnecting) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (pService != null) {
					return true;
				}
			}
			Log.e("提示","暂未连接成功 或 连接已断开 \n尝试重新连接");
			conn();
			return false;
		}
		return true;
	}
	
	// 消耗指定商品
	public void consume(String productId) {
		// The call returns at once; consumption runs on its own thread, and ids not registered as
		// consumable are skipped there.
		ConsumePurchase.consume(pService, pContext.getPackageName(), productId, purchases.getToken(productId));
	}
	// 消耗已购买的产品
	public void tryConsume() {
		// The id and token lists are paired by index.
		ConsumePurchase.consume(pService, pContext.getPackageName(),
				purchases.getIdList(),
				purchases.getTokenList());
	}
	
	public int getPotatoNumber() {
		return this.potatoNumber;
	}
	
	/**
	 * Does nothing until a Bill has been constructed.
	 */
	protected static void showMessage(String msg) {
		if (TOAST != null) {
			TOAST.show(msg);
		}
	}
}
