package com.talleto.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void freePlayStartsTheGame() {
		MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		screen.findViewById(R.id.main_screen_button_freeplay).performClick();
		Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(GameActivity.EXTRA_IS_CHALLENGE, true));
	}
}
