/*
 * Checks UserInfoActivity's product screen: data loaded in the background fills four text views,
 * cancelling the loading dialog finishes the activity, and a bad or missing reply passed to
 * ProductInfoTask leaves every view hidden.
 */
package util;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import ir.pmpdevs.widget504.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class UserInfoActivityTest extends TestSupport {
	/**
	 * Kept in the same order as the expected texts in the first test.
	 */
	private static final int[] VIEWS = {R.id.productNameTextView, R.id.priceTextView, R.id.discountTextView, R.id.finalPriceTextView};

	@Test
	public void showsProductFromServerAndFinishesWhenLoadingIsCancelled() throws Exception {
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		TextView name = activity.findViewById(R.id.productNameTextView);
		// The product arrives in the background, so the test idles until the name view turns
		// visible.
		idleUntil(() -> name.getVisibility() == View.VISIBLE);
		// The final price 40000 is 50000 less 20%.
		String[] expected = {"نام محصول: ویجت ۵۰۴ لغت", "قیمت: 50000 ریال", "درصد تخفیف: 20%", "قیمت نهایی: 40000ریال"};
		for (int i = 0; i < VIEWS.length; i++) {
			TextView view = activity.findViewById(VIEWS[i]);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertEquals(shaped(expected[i]), view.getText().toString());
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		UserInfoActivity cancelled = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Cancelling the loading dialog must finish the activity.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void malformedOrMissingReplyLeavesViewsHidden() {
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		ProductInfoTask task = new ProductInfoTask(activity);
		// Calling onPostExecute directly skips the network and feeds bad JSON, then null.
		task.onPostExecute("{bad");
		task.onPostExecute(null);
		for (int id : VIEWS) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}
}
