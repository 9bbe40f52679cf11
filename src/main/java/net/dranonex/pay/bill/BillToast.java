package net.dranonex.pay.bill;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows billing messages as toasts; callable from any thread.
 */
public class BillToast {

	private Activity pContext;

	public BillToast(Activity context) {
		pContext = context;
	}

	// 在界面线程显示
	public void show(final String msg) {
		// A toast must be made on the UI thread; runOnUiThread runs at once when already on it.
		pContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(pContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
