package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static util.TestSupport.shaped;

import android.view.View;
import android.widget.TextView;

import ir.pmpdevs.widget504.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
	private static final int[] VIEWS = {R.id.productNameTextView, R.id.priceTextView, R.id.discountTextView, R.id.finalPriceTextView};

	@Before
	public void setUp() {
		LoopbackServer.start();
	}

	@Test
	public void showsProductFromServerAndFinishesWhenLoadingIsCancelled() throws Exception {
		final UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		final TextView name = activity.findViewById(R.id.productNameTextView);
		TestSupport.idleUntil(() -> name.getVisibility() == View.VISIBLE);
		final String[] expected = {"نام محصول: ویجت ۵۰۴ لغت", "قیمت: 50000 ریال", "درصد تخفیف: 20%", "قیمت نهایی: 40000ریال"};
		for (int i = 0; i < VIEWS.length; i++) {
			final TextView view = activity.findViewById(VIEWS[i]);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertEquals(shaped(expected[i]), view.getText().toString());
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		final UserInfoActivity cancelled = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void malformedOrMissingReplyLeavesViewsHidden() {
		final UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		final ProductInfoTask task = new ProductInfoTask(activity);
		task.onPostExecute("{bad");
		task.onPostExecute(null);
		for (int id : VIEWS) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}
}
