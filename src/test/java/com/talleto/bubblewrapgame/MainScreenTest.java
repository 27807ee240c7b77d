package com.talleto.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	ActivityController<MainScreen> controller;
	MainScreen screen;

	@Before
	public void start() {
		// Frames come from the looper as the clock moves on, so the slides run to their end.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
		controller = Robolectric.buildActivity(MainScreen.class).setup();
		screen = controller.get();
	}

	private Intent click(int id) {
		screen.findViewById(id).performClick();
		// A second, one frame each 50 ms: the slides take 750 ms.
		for (int frame = 0; frame < 20; frame++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return Shadows.shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void buttonsStartTheirScreens() {
		Intent next = click(R.id.main_screen_button_freeplay);
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(GameActivity.EXTRA_IS_CHALLENGE, true));

		assertEquals(InformationActivity.class.getName(), click(R.id.main_screen_button_information).getComponent().getClassName());

		next = click(R.id.main_screen_button_challenge);
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market", next.getData().getScheme());
	}

	/** Checks the clouds a second after the first resume and again after a second one. */
	public static void assertCloudsStayAtTen(ActivityController<?> controller, ViewGroup clouds) {
		for (int resumes = 0; resumes < 2; resumes++) {
			// The clouds come a second after the resume, once frames have run.
			for (int i = 0; i < 15; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
			assertEquals(10, clouds.getChildCount());
			controller.pause().resume();
		}
	}

	@Test
	public void cloudsStayAtTenWhenTheMenuIsResumed() {
		assertCloudsStayAtTen(controller, screen.findViewById(R.id.main_screen_layout_clouds));
	}

	@Test
	public void panelsOpenOneAtATime() {
		View settings = screen.findViewById(R.id.main_screen_settings_layout);
		View social = screen.findViewById(R.id.main_screen_social_layout);

		click(R.id.main_screen_button_settings);
		assertEquals(View.VISIBLE, settings.getVisibility());
		assertEquals(View.INVISIBLE, social.getVisibility());

		click(R.id.main_screen_button_social);
		assertEquals(View.INVISIBLE, settings.getVisibility());
		assertEquals(View.VISIBLE, social.getVisibility());

		click(R.id.main_screen_button_social);
		assertEquals(View.INVISIBLE, social.getVisibility());
	}

	@Test
	public void soundButtonFlipsThePreference() {
		String key = screen.getString(R.string.PREF_SOUND);
		click(R.id.main_screen_button_sound);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean(key, true));
		click(R.id.main_screen_button_sound);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean(key, false));
	}

	@Test
	public void socialLinksOpenTheBrowserOnlyWhenOnline() {
		Intent next = click(R.id.main_screen_button_twitter);
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("www.twitter.com", next.getData().getHost());

		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(click(R.id.main_screen_button_facebook));
		assertEquals("There is no internet connection", ShadowToast.getTextOfLatestToast());
	}
}
