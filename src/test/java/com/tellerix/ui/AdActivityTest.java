package com.tellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellerix.AdEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

	static final String HTML = "<html><body><a href='http://ads.example/game'>Play</a></body></html>";

	final List<Integer> events = new ArrayList<Integer>();
	ActivityController<AdActivity> controller;
	CloseableLayout layout;
	WebView ad;

	@Subscribe
	public void onAdEvent(AdEvent event) {
		events.add(event.getEvent());
	}

	@Before
	public void open() {
		EventBus.getDefault().register(this);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("htmlBody", HTML);
		controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
		layout = (CloseableLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		ad = (WebView) layout.getChildAt(0);
	}

	@After
	public void close() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void opensWithTheHtmlFullScreen() {
		ShadowWebView.LoadData loaded = Shadows.shadowOf(ad).getLastLoadData();
		assertEquals(HTML, new String(Base64.decode(loaded.data, Base64.DEFAULT)));
		assertEquals("base64", loaded.encoding);
		assertTrue(ad.getSettings().getJavaScriptEnabled());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getLayoutParams().width);
		assertEquals(1, layout.indexOfChild(layout.getCloseButton()));
		assertEquals(List.of(0), events);
	}

	@Test
	public void closeFinishesAndPostsClosed() {
		layout.getCloseButton().performClick();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertEquals(List.of(0, 1), events);
	}

	@Test
	public void aLinkOpensTheBrowserAndPostsClicked() {
		Uri link = Uri.parse("http://ads.example/game");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser.example";
		browser.activityInfo.name = "Browser";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), browser);

		boolean handled = Shadows.shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link.toString());
		assertTrue(handled);
		Intent opened = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getData());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertEquals(List.of(0, 2), events);
	}
}
