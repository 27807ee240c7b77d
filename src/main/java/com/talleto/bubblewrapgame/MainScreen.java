/*
 * Main menu activity. It picks a compact or normal layout and hides the play buttons, footer and
 * logo. A second after each resume it slides those views in, spins the logo in 3D and keeps cloud
 * images drifting across the background. Every button routes through one onClick switch, which
 * starts free play, opens a store listing, toggles two slide-up panels (opening one closes the
 * other), saves the sound setting in default shared preferences, or opens web pages after a
 * connectivity check. The clouds keep themselves going, because each cloud's end listener adds a
 * new cloud and then removes its own view.
 */
package com.talleto.bubblewrapgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainScreen extends BaseActivity implements View.OnClickListener {

	private ImageButton mButtonFreeplay, mButtonSettings, mButtonSocial,
			mButtonChallenge, mButtonInformation, mFacebookButton,
			mTwitterButton, mSoundButton;
	private ImageView mImageLogo;
	/**
	 * Mirrors the PREF_SOUND preference; the sound button flips it and writes it back straight
	 * away.
	 */
	boolean isSoundOn;
	private RelativeLayout mLayoutClouds;
	private View mLayoutFooter;
	private LinearLayout socialLayout;
	private LinearLayout settingsLayout;
	private SlideAnimation slideAnimation;

	/**
	 * These flags record whether the social or settings panel is currently slid up; onClick flips
	 * them together with each slideUp or slideDown call.
	 */
	private Boolean isSocialButtonClicked = false;
	private Boolean isSettingsButtonClicked = false;
	private Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isSmallDevice comes from BaseActivity. Both layouts need every id looked up below,
		// because each findViewById result is dereferenced straight away.
		if (isSmallDevice())
			setContentView(R.layout.main_screen_small);
		else
			setContentView(R.layout.main_screen);
	
		slideAnimation = new SlideAnimation();
		settingsLayout = (LinearLayout) findViewById(R.id.main_screen_settings_layout);
		// The panels start hidden; SlideAnimation.slideUp makes them visible when its animation
		// starts.
		settingsLayout.setVisibility(View.INVISIBLE);

		socialLayout = (LinearLayout) findViewById(R.id.main_screen_social_layout);
		socialLayout.setVisibility(View.INVISIBLE);
	

		mButtonSocial = (ImageButton) findViewById(R.id.main_screen_button_social);
		mButtonSettings = (ImageButton) findViewById(R.id.main_screen_button_settings);
		mButtonFreeplay = (ImageButton) findViewById(R.id.main_screen_button_freeplay);
		mButtonChallenge = (ImageButton) findViewById(R.id.main_screen_button_challenge);
		mButtonInformation = (ImageButton) findViewById(R.id.main_screen_button_information);
		
		mLayoutFooter = findViewById(R.id.main_screen_layout_footer);
		mImageLogo = (ImageView) findViewById(R.id.main_screen_image_logo);
		mLayoutClouds = (RelativeLayout) findViewById(R.id.main_screen_layout_clouds);

		// These four views stay invisible until startAnimations, a second after resume, makes each
		// one visible as its entrance animation begins.
		mButtonFreeplay.setVisibility(View.INVISIBLE);
		mButtonChallenge.setVisibility(View.INVISIBLE);
		mLayoutFooter.setVisibility(View.INVISIBLE);
		mImageLogo.setVisibility(View.INVISIBLE);

		mButtonSocial.setOnClickListener(this);
		mButtonSettings.setOnClickListener(this);
		mButtonChallenge.setOnClickListener(this);
		mButtonFreeplay.setOnClickListener(this);
		mButtonInformation.setOnClickListener(this);
		


		// Social buttons

		mFacebookButton = (ImageButton) findViewById(R.id.main_screen_button_facebook);
		mFacebookButton.setOnClickListener(this);

		mTwitterButton = (ImageButton) findViewById(R.id.main_screen_button_twitter);
		mTwitterButton.setOnClickListener(this);


		// sound button

		mSoundButton = (ImageButton) findViewById(R.id.main_screen_button_sound);
		mSoundButton.setOnClickListener(this);
		// A missing preference counts as sound on.
		isSoundOn = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.PREF_SOUND), true);
		updateSoundButton(isSoundOn);
		// The challenge button shows the update image, and onClick makes it open a store listing
		// rather than a game.
		mButtonChallenge.setImageResource(R.drawable.btn_update_bubble);
		

	}

	private void updateSoundButton(boolean isSoundOn) {
		if (isSoundOn)
			mSoundButton.setImageResource(R.drawable.btn_sound);
		else
			mSoundButton.setImageResource(R.drawable.btn_no_sound);
	}

	/**
	 * Returns true only when there is an active network that is connected or connecting; with no
	 * active network getActiveNetworkInfo returns null, which yields false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		String url;
		Intent i;
		switch (v.getId()) {
				
		case R.id.main_screen_button_freeplay:

			intent = new Intent(this, GameActivity.class);
			intent.putExtra(GameActivity.EXTRA_IS_CHALLENGE, false);
			startActivity(intent);
			break;
		case R.id.main_screen_button_challenge:
			// Opens the listing through the market: scheme, which an installed store app handles.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.popstudio.android.paid"));
            startActivity(intent);
			break;
		case R.id.main_screen_button_settings:
			// If social is showing, it slides down first and its flag is reset, so the next social
			// press slides it up again rather than down.
			if(socialLayout.getVisibility() == View.VISIBLE){
				 slideAnimation.slideDown(socialLayout, mButtonSocial);
				 isSocialButtonClicked = false;
				
		        }
			// The flag alternates presses between sliding the panel up and sliding it down.
			if(!isSettingsButtonClicked){
				isSettingsButtonClicked = true;
				slideAnimation.slideUp(settingsLayout, mButtonSettings);
			} else{ 
					
					slideAnimation.slideDown(settingsLayout, mButtonSettings);
					isSettingsButtonClicked = false;
				
			}
			break;
		case R.id.main_screen_button_social:
			// This is the mirror of the settings case: close settings if it is showing, then
			// toggle social.
			if(settingsLayout.getVisibility() == View.VISIBLE){
				isSettingsButtonClicked = false;
				slideAnimation.slideDown(settingsLayout, mButtonSettings);
			}
			if(!isSocialButtonClicked){
				isSocialButtonClicked = true;
				 slideAnimation.slideUp(socialLayout, mButtonSocial);
			} else {
				isSocialButtonClicked = false;
				 slideAnimation.slideDown(socialLayout, mButtonSocial);
			}
			break;
		case R.id.main_screen_button_sound:
			isSoundOn = !isSoundOn;

			// commit writes synchronously before the icon changes, and onCreate reads the same key
			// on the next launch.
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putBoolean(getString(R.string.PREF_SOUND), isSoundOn)
					.commit();
			updateSoundButton(isSoundOn);
			break;
		case R.id.main_screen_button_information:
			intent = new Intent(context, InformationActivity.class);
			startActivity(intent);
			break;
		case R.id.main_screen_button_twitter:
			// With no connection, show a toast and break out of the switch so no browser intent is
			// started.
			if(!isOnline()){
				Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
				break;
			}
			url = "http://www.twitter.com/popstudio";
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			break;
		case R.id.main_screen_button_facebook:
			if(!isOnline()){
				Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
				break;
			}
			url = "http://www.popstudio.example/";
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			
			break;
		}
	}




	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The Runnable runs on the UI thread one second later. By then layout has run, so the
		// getWidth and getHeight calls in the animations and cloud params read laid-out sizes.
		mButtonFreeplay.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Each cloud spawns its replacement when it finishes, so the count stays at ten. A
				// later resume finds them drifting already and adds none.
				if (mLayoutClouds.getChildCount() == 0) {
					for (int i = 0; i < 10; i++) {
						addCloud();
					}
				}

				// The entrance animations restart on every resume, so the slide-ins and the logo
				// spin replay each time.
				startAnimations();
			}

		}, 1000);
	}

	private void startAnimations() {
		startFreeplayAnimation();
		startChallengeAnimation();
		startFooterAnimation();
		startLogoAnimation();
	}

	private void startFreeplayAnimation() {
		Animation animation;
		// Starts left of its place by half the parent's width and slides to 0; with a 720 px
		// parent it starts at -360. The overshoot interpolator carries it past 0 and back.
		animation = new TranslateAnimation(0.5f
				* -((View) mButtonFreeplay.getParent()).getWidth(), 0, 0, 0);
		animation.setDuration(2000);
		animation.setInterpolator(
				this,
				android.R.anim.overshoot_interpolator);
		mButtonFreeplay.setVisibility(View.VISIBLE);
		mButtonFreeplay.startAnimation(animation);
	}

	private void startChallengeAnimation() {
		Animation animation;
		// The mirror of freeplay: it comes in from half the parent's width to the right.
		animation = new TranslateAnimation(0.5f
				* ((View) mButtonChallenge.getParent()).getWidth(), 0, 0, 0);
		animation.setDuration(2000);
		animation.setInterpolator(
				this,
				android.R.anim.overshoot_interpolator);
		mButtonChallenge.setVisibility(View.VISIBLE);
		mButtonChallenge.startAnimation(animation);
	}

	private void startFooterAnimation() {
		Animation animation;
		// Rises from half the footer's own height below its place; a 100 px footer starts 50 px
		// lower.
		animation = new TranslateAnimation(0, 0,
				0.5f * mLayoutFooter.getHeight(), 0);
		animation.setDuration(2000);
		animation.setInterpolator(
				this,
				android.R.anim.overshoot_interpolator);
		mLayoutFooter.setVisibility(View.VISIBLE);
		mLayoutFooter.startAnimation(animation);
	}

	private void startLogoAnimation() {
		// Turns from -180 to 0 degrees about a vertical axis through the logo's centre, with a
		// camera depth of half its width. Because reverse is false, the depth shrinks to 0 by the
		// end.
		Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(-180, 0,
				0.5f * mImageLogo.getWidth(), 0.5f * mImageLogo.getHeight(),
				0.5f * mImageLogo.getWidth(), false);
		rotateAnimation.setDuration(3000);
		rotateAnimation.setInterpolator(
				this,
				android.R.anim.overshoot_interpolator);
		mImageLogo.setVisibility(View.VISIBLE);
		mImageLogo.startAnimation(rotateAnimation);
	}

	// Rotating logo animation:
	private static class Rotate3dAnimation extends Animation {
		private float mFromDegrees;
		private float mToDegrees;
		private float mCenterX;
		private float mCenterY;
		private float mDepthZ;
		private boolean mReverse;
		/**
		 * Created in initialize rather than in the constructor; applyTransformation uses it and
		 * relies on initialize having run first.
		 */
		private Camera mCamera;

		/**
		 * Creates a new 3D rotation on the Y axis. The rotation is defined by
		 * its start angle and its end angle. Both angles are in degrees.
		 * 
		 * @param fromDegrees
		 *            the start angle of the 3D rotation
		 * @param toDegrees
		 *            the end angle of the 3D rotation
		 * @param centerX
		 *            the X center of the 3D rotation
		 * @param centerY
		 *            the Y center of the 3D rotation
		 * @param depthZ
		 *            the Z translation applied to the camera
		 * @param reverse
		 *            true if the translation should be reversed, false
		 *            otherwise
		 */
		Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX,
				float centerY, float depthZ, boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCamera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
				final float fromDegrees = mFromDegrees;
			// Linear blend between the angles. From -180 to 0 at interpolatedTime 0.5 gives -90,
			// with the logo edge-on. The overshoot interpolator pushes time above 1, so the angle
			// briefly passes 0.
			float degrees = fromDegrees
					+ ((mToDegrees - fromDegrees) * interpolatedTime);

			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			// save and restore bracket the translate and rotate, so this frame's camera changes
			// don't carry into the next frame.
			camera.save();
			if (mReverse) {
				// Reverse moves away from the viewer over time. Otherwise the depth starts at
				// mDepthZ and reaches 0 at the end; with a depth of 100 at t 0.25 it is 75.
				camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
			} else {
				camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// The camera rotates about the origin. Shifting by minus the centre before and plus
			// the centre after makes the turn pivot on (centerX, centerY).
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	// cloud animation:
	
	private void addCloud() {
		final ImageView cloud = new ImageView(this);
		// Math.random() * 6 rounds to a value from 0 to 6. Values 0 to 4 pick clouds1 to clouds5,
		// while 5 and 6 both reach the default, clouds6; for example 5.7 rounds to 6.
		switch ((int) (Math.round((Math.random() * 6)))) {
		case 0:
			cloud.setImageResource(R.drawable.clouds1);
			break;
		case 1:
			cloud.setImageResource(R.drawable.clouds2);
			break;
		case 2:
			cloud.setImageResource(R.drawable.clouds3);
			break;
		case 3:
			cloud.setImageResource(R.drawable.clouds4);
			break;
		case 4:
			cloud.setImageResource(R.drawable.clouds5);
			break;
		default:
			cloud.setImageResource(R.drawable.clouds6);
		break;
		} // End switch statement.

		// Each cloud is a square 40% of the layout's width, so a 500 px layout gives 200 x 200.
		// The random top margin in [0, height) sets its vertical lane.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (mLayoutClouds.getWidth() * 0.4f),
				(int) (mLayoutClouds.getWidth() * 0.4f));
		params.setMargins(0, (int) (Math.random() * mLayoutClouds.getHeight()),
				0, 0);
		mLayoutClouds.addView(cloud, params);

		// A horizontal sweep from the layout width plus the cloud width left of the start to the
		// same distance right, with no vertical movement.
		TranslateAnimation animation = new TranslateAnimation(-cloud.getWidth()
				- mLayoutClouds.getWidth(), cloud.getWidth()
				+ mLayoutClouds.getWidth(), 0, 0);
		// Lasts from 8000 ms to just under 16000 ms, so the clouds drift at different speeds.
		animation.setDuration(8000 + (int) (Math.random() * 8000));
		animation.setAnimationListener(new EndAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The cloud is hidden at once and its replacement added. The old view is detached
				// 200 ms later through the layout's queue, not inside this callback, and the child
				// count briefly reads one higher meanwhile.
				cloud.setVisibility(View.INVISIBLE);
				addCloud();
				mLayoutClouds.postDelayed(new Runnable() {

					@Override
					public void run() {
						mLayoutClouds.removeView(cloud);
					}
				}, 200);
			}
		});

		cloud.startAnimation(animation);
	}
	private abstract static class EndAnimationListener implements Animation.AnimationListener {
		// Free implementation of AnimationListener interface to implement only
		// required methods. Current application only needs "event on end of
		// animation".
		@Override
		public void onAnimationRepeat(Animation animation) {};

		@Override
		public void onAnimationStart(Animation animation) {};
	}
	
	/**
	 * Slides a panel between its place and one parent height below over 750 ms, and resizes the
	 * button that toggles it. onClick keeps the open flags in step with these calls.
	 */
	private class SlideAnimation {
		public void slideUp(final LinearLayout animatedLayout, final ImageButton animatedButton) {
			// A from-Y of 1f relative to the parent starts the panel a full parent height lower
			// and moves it to 0. setFillBefore applies that first frame before the animation
			// starts.
			TranslateAnimation trAnim = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			0.0f, Animation.RELATIVE_TO_PARENT, 1f,
			Animation.RELATIVE_TO_PARENT, 0.0f);

			trAnim.setFillBefore(true);
			trAnim.setDuration(750);
			trAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// The panel becomes visible as the slide starts so it can be seen while
					// moving, and the toggling button gets 10 px of bottom padding.
					animatedLayout.setVisibility(View.VISIBLE);
					
					animatedButton.setPadding(0, 0, 0, 10);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					// That's all, because view is already visible from the starting animation listener.
					animatedLayout.setVisibility(View.VISIBLE);
					// The button is capped at 60 x 82 while the panel is open; slideDown sets it
					// back to 55 x 77.
					animatedButton.setMaxHeight(60);
					animatedButton.setMaxWidth(82);
				}
			});
			animatedLayout.startAnimation(trAnim);
		}

		public void slideDown(final LinearLayout animatedLayout, final ImageButton animatedButton) {
			// The reverse path, from its place to one parent height below.
			TranslateAnimation trAnim = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
			0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1f);
			trAnim.setDuration(750);
			trAnim.setFillBefore(true);

			trAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
					
				}
				public void onAnimationRepeat(Animation animation) {
				}
				// The panel is hidden only at the end, so the slide-out stays on screen while it
				// plays.
				public void onAnimationEnd(Animation animation) {
					// same as before, but hiding the layout
					animatedLayout.setVisibility(View.INVISIBLE);
					
					animatedButton.setMaxHeight(55);
					animatedButton.setMaxWidth(77);
				}
			});
			animatedLayout.startAnimation(trAnim);
		}
	}
}
