/*
 * Boots the app through MainActivity against the server set up by TestSupport.server and follows a
 * first start. MainActivity finishes and opens the guide, whose button stores GuideFirstLoad as
 * "false"; MainActivity then starts again, this time showing its tabs. Tab taps swap the fragment
 * held in realtabcontent, which current reads back, and tearDown calls TestSupport.drain.
 */
package com.torravo.jpcf.goldkitchen;

import static com.torravo.jpcf.goldkitchen.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.jpcf.goldkitchen.ui.cloud.CloudGoodsFragment;
import com.torravo.jpcf.goldkitchen.ui.home.HomeFragment;
import com.torravo.jpcf.goldkitchen.ui.me.MeFragment;
import com.torravo.jpcf.goldkitchen.ui.shopcart.ShoppingcartWithoutShopFragment;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher with the real GkApplication against the backend stand-in (README: starts the app). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	@Test
	public void guideShowsOnceThenTheFourTabsSwitch() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GkApplication);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no stored GuideFirstLoad, the launcher finishes and hands over to the guide.
		assertTrue(first.isFinishing());
		FragmentEmptyActivity guide = TestSupport.startNext(first, FragmentEmptyActivity.class);
		guide.findViewById(R.id.btn_guide).performClick();
		assertEquals("false", GKUtils.getStringValue(guide, "GuideFirstLoad", ""));

		MainActivity main = TestSupport.startNext(guide, MainActivity.class);
		assertTrue(!main.isFinishing());
		assertEquals(HomeFragment.class, current(main).getClass());
		tap(main, R.id.tab_cloud);
		assertEquals(CloudGoodsFragment.class, current(main).getClass());
		tap(main, R.id.tab_me);
		assertEquals(MeFragment.class, current(main).getClass());
		tap(main, R.id.tab_home);
		assertEquals(HomeFragment.class, current(main).getClass());
		// The basket tab expects a login; a current lastLoginTime keeps it younger than the half
		// hour that LoginJobsTest.halfAnHourPasses steps past.
		RuntimeContext.isLogin = true;
		RuntimeContext.lastLoginTime = System.currentTimeMillis();
		tap(main, R.id.tab_basket);
		assertEquals(ShoppingcartWithoutShopFragment.class, current(main).getClass());

		// a second start goes straight to the tabs
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// GuideFirstLoad is now "false", so the launcher stays open.
		assertTrue(!again.isFinishing());
	}

	private static Fragment current(FragmentActivity activity) {
		// The tab fragment is whichever one sits in the realtabcontent container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}
}
