/*
 * Turns a billing response code into a boolean, where only 0 counts as success. Codes 1 to 8 log a
 * description prefixed with the caller's tag. Connection loss, fatal error and already-owned also
 * show a message to the user. Any other code returns false without logging.
 */
package net.dranonex.pay.bill;

import android.util.Log;

public class BillResponse {

	protected static boolean isOk(int responseCode, String tag) {
		switch (responseCode) {
		case 0:
			return true;
		case 1:
			Log.d("BillResponse", tag + " : 用户按下了\"返回\"或者取消了对话");
			break;
		case 2:
			Log.e("BillResponse", tag + " : 网络连接丢失");
			Bill.showMessage("网络连接丢失");
			break;
		case 3:
			Log.e("BillResponse", tag + " : Billing API 版本不受所请求类型的支持");
			break;
		case 4:
			Log.e("BillResponse", tag + " : 请求的商品不可以购买");
			break;
		case 5:
			Log.e("BillResponse", tag
					+ " : 向 API"
					+ " 提供的参数无效:Input Error: skusBundle array associated with key ITEM_ID_LIST"
					+ " or key DYNAMIC_PRICE_TOKENS_LIST"
					+ " cannot contain more than 20 items.");
			break;
		case 6:
			Log.e("BillResponse", tag + " : API 操作期间发生致命错误");
			Bill.showMessage("网络链接错误，请尝试开启VPN");
			break;
		case 7:
			Log.e("BillResponse", tag + " : 由于已经拥有该商品，购买失败");
			Bill.showMessage("系统正在处理中，请稍后尝试");
			break;
		case 8:
			Log.e("BillResponse", tag + " : 由于未拥有该商品，消耗失败");
			break;
		}
		return false;
	}

}
