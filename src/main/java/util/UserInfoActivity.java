/*
 * Shows the user_info layout, sets up ArabicTextUtil with the private "security" preferences if
 * its context is still unset, and then starts a ProductInfoTask for this activity.
 */
package util;

import android.app.Activity;
import android.os.Bundle;

import ir.pmpdevs.widget504.R;

public class UserInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		if (ArabicTextUtil.context == null) {
			ArabicTextUtil.init(getApplicationContext(), getSharedPreferences("security", MODE_PRIVATE));
		}
		new ProductInfoTask(this).execute();
	}
}
