/*
 * Shows the game's start menu. onCreate hides the main buttons, logo and footer, and after each
 * resume they slide and flip into view while clouds drift across a background layout without end.
 * One onClick handler serves every registered button: it launches another activity, opens a web
 * page when a network is up, flips the stored sound preference, or toggles one of two pop-up
 * menus. Opening either menu first slides the other one out. MenuSlider does the slide, and two
 * Boolean fields record which menu was last asked to open. View sizes are read only in work that
 * starts from the delayed task posted in onPostResume, after the views have been laid out.
 */
package com.rentanor.android.paid.bubblewrapgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.InformationActivity;
import com.talleto.bubblewrapgame.LevelsActivity;
import com.talleto.bubblewrapgame.BaseActivity;
import com.rentanor.android.paid.sound.SoundHelper;

public class MainScreen extends BaseActivity implements OnClickListener {

    /**
     * Created in onCreate. It holds no state, so this one instance serves both menus.
     */
    private MenuSlider menuSlider;

    private ImageButton socialButton;
    private ImageButton settingsButton;
    private ImageButton soundButton;
    private ImageButton facebookButton;
    private ImageButton twitterButton;

    private LinearLayout settingsLayout;
    private LinearLayout socialLayout;
    private ImageButton freePlayButton;
    private ImageButton challengeButton;
    private ImageView logoImage;
    private ImageButton informationButton;
    private RelativeLayout cloudsLayout;
    private View footerLayout;
    /**
     * Current sound setting. onCreate loads it from the default shared preferences, and it is true
     * when nothing has been saved; the sound button flips it.
     */
    boolean soundOn;

    /**
     * Requested open state of each menu. It is set when a slide starts, not when it ends, so a
     * second tap during a slide reverses it at once.
     */
    private Boolean settingsOpen = false;
    private Boolean socialOpen = false;

    /**
     * The same object as this, used where an Intent is given an explicit Context.
     */
    private Context ctx = this;

    /**
     * All four animations start in the same frame. The logo runs for 3000 ms and the other three
     * for 2000 ms.
     */
    private void startIntroAnimations() {
        animateFreePlayIn();
        animateChallengeIn();
        animateFooterIn();
        animateLogoIn();
    }

    private void animateChallengeIn() {
        // Starts half the parent's width to the right of the button's laid-out place and ends
        // there. A parent 600 px wide gives a start offset of 300 px. The overshoot interpolator
        // carries the button a little past its place before it settles back.
        Animation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, ((View) challengeButton.getParent()).getWidth() * 0.5f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(2000l);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator);
        translateAnimation.setInterpolator(interpolator);
        // The button was hidden in onCreate and becomes visible as its animation starts, so it
        // never shows at its final place first.
        challengeButton.setVisibility(View.VISIBLE);
        challengeButton.startAnimation(translateAnimation);
    }

    private void animateFooterIn() {
        // Rises from half the footer's own height below its place, so a footer 120 px tall starts
        // 60 px lower.
        Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                footerLayout.getHeight() * 0.5f, Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(2000l);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator);
        translateAnimation.setInterpolator(interpolator);
        footerLayout.setVisibility(View.VISIBLE);
        footerLayout.startAnimation(translateAnimation);
    }

    private void animateFreePlayIn() {
        // Mirror of the challenge slide: the negative start offset brings the button in from the
        // left.
        Animation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, -((View) freePlayButton.getParent()).getWidth() * 0.5f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0);
        translateAnimation.setDuration(2000l);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator);
        translateAnimation.setInterpolator(interpolator);
        freePlayButton.setVisibility(View.VISIBLE);
        freePlayButton.startAnimation(translateAnimation);

    }

    private void animateLogoIn() {
        // Turns the logo about a vertical line through its center, from -180 to 0 degrees, while
        // pulling it forward from a depth of half its width. At the halfway time the angle is -90,
        // so the logo is edge-on to the viewer.
        Animation flipAnimation = new FlipAnimation(-180f, 0f, logoImage.getWidth() * 0.5f, logoImage.getHeight() * 0.5f,
                logoImage.getWidth() * 0.5f, false);
        flipAnimation.setDuration(3000l);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator);
        flipAnimation.setInterpolator(interpolator);
        logoImage.setVisibility(View.VISIBLE);
        logoImage.startAnimation(flipAnimation);
    }

    /**
     * Slides a pop-up menu vertically by its own height and resizes the button that opened it. No
     * open or closed state is kept here; the callers track which menu is open.
     */
    private class MenuSlider {

        public void slideOut(final LinearLayout layout, final ImageButton button) {
            // Moves from its place down by 100% of its own height, so it ends fully below where it
            // sits.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(750);
            // fillBefore keeps the start transformation applied before the first frame is drawn.
            animation.setFillBefore(true);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view would jump back to its place when the animation
                    // ends, so it is hidden here instead. Shrinking the button to 77 by 55 undoes
                    // the enlargement made in slideIn.
                    layout.setVisibility(View.INVISIBLE);
                    button.setMaxHeight(55);
                    button.setMaxWidth(77);
                }
            });
            layout.startAnimation(animation);
        }

        public void slideIn(final LinearLayout layout, final ImageButton button) {
            // The reverse path: it starts one own height below its place and ends in place.
            final TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            animation.setFillBefore(true);
            animation.setDuration(750);

            animation.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Made visible at the first frame, so the caller's visibility test already
                    // treats the menu as open while it is still sliding in.
                    layout.setVisibility(View.VISIBLE);
                    button.setPadding(0, 0, 0, 10);

                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.VISIBLE);
                    // Enlarges the button to 82 by 60 while its menu is open; slideOut sets it
                    // back to 77 by 55.
                    button.setMaxHeight(60);
                    button.setMaxWidth(82);
                }

            });

            layout.startAnimation(animation);

        }

    }

    /**
     * Lets the cloud animations supply only onAnimationEnd; the other two callbacks stay empty.
     */
    private static abstract class AnimationEndListener implements
            AnimationListener {

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    @Override
    public void onClick(View v) {
        // Each button registered in onCreate is routed here by its view id.
        switch (v.getId()) {
            case R.id.main_screen_button_social:
                // The other menu is closed whenever its layout is visible, which includes the time
                // it is still sliding in. Its flag is cleared so the next tap on its own button
                // opens it again.
                if (settingsLayout.getVisibility() == View.VISIBLE) {
                    settingsOpen = false;
                    menuSlider.slideOut(settingsLayout, settingsButton);
                }

                // Toggles on the flag: the first tap slides the menu in, and the next tap slides
                // it out.
                if (!socialOpen) {
                    socialOpen = true;
                    menuSlider.slideIn(socialLayout, socialButton);
                } else {
                    socialOpen = false;
                    menuSlider.slideOut(socialLayout, socialButton);
                }

                break;
            case R.id.main_screen_button_settings:

                if (socialLayout.getVisibility() == View.VISIBLE) {
                    socialOpen = false;
                    menuSlider.slideOut(socialLayout, socialButton);
                }

                if (!settingsOpen) {
                    settingsOpen = true;
                    menuSlider.slideIn(settingsLayout, settingsButton);
                } else {
                    settingsOpen = false;
                    menuSlider.slideOut(settingsLayout, settingsButton);
                }
                break;

            case R.id.main_screen_button_challenge:
                Intent intent = new Intent(ctx, LevelsActivity.class);
                startActivity(intent);

                break;

            case R.id.main_screen_button_freeplay:
                Intent freePlay = new Intent(this, GameActivity.class);
                // Free play passes false and no level. The score screen sets this key to true
                // together with EXTRA_LEVEL.
                freePlay.putExtra(GameActivity.EXTRA_IS_CHALLENGE, false);
                startActivity(freePlay);

                break;

            case R.id.main_screen_button_information:
                Intent infoIntent = new Intent(ctx, InformationActivity.class);
                startActivity(infoIntent);

                break;
            case R.id.main_screen_button_facebook:
                // With no active network, a long toast is shown and the method returns without
                // starting any viewer.
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
                    return;
                }
                // An ACTION_VIEW intent carrying a web address is handled by whichever app on the
                // device opens such links.
                Intent facebookPage = new Intent(Intent.ACTION_VIEW);
                facebookPage.setData(Uri.parse("http://www.examplestudio.example/"));
                startActivity(facebookPage);
                break;
            case R.id.main_screen_button_twitter:
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, "There is no internet connection", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent twitterPage = new Intent(Intent.ACTION_VIEW);
                twitterPage.setData(Uri.parse("http://www.twitter.com/examplestudio"));
                startActivity(twitterPage);
                break;
            case R.id.main_screen_button_sound:
                // The new value is saved with commit, which writes synchronously, before the
                // button image changes. onCreate reads the same key back on the next launch.
                soundOn = !soundOn;

                PreferenceManager.getDefaultSharedPreferences(this) //
                        .edit().putBoolean(getString(R.string.PREF_SOUND), soundOn).commit();
                updateSoundButton(soundOn);

                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new SoundHelper(this);
        super.onCreate(savedInstanceState);
        // isSmallDevice comes from BaseActivity and picks one of two layouts, and both must
        // declare every id looked up below.
        if (isSmallDevice()) {
            setContentView(R.layout.main_screen_small);
        } else {
            setContentView(R.layout.main_screen);
        }

        menuSlider = new MenuSlider();
        settingsLayout = (LinearLayout) this.findViewById(R.id.main_screen_settings_layout);
        // Both menus start hidden; slideIn makes them visible when asked.
        settingsLayout.setVisibility(View.INVISIBLE);
        socialLayout = (LinearLayout) this.findViewById(R.id.main_screen_social_layout);
        socialLayout.setVisibility(View.INVISIBLE);

        socialButton = (ImageButton) this.findViewById(R.id.main_screen_button_social);
        settingsButton = (ImageButton) this.findViewById(R.id.main_screen_button_settings);
        freePlayButton = (ImageButton) this.findViewById(R.id.main_screen_button_freeplay);
        challengeButton = (ImageButton) this.findViewById(R.id.main_screen_button_challenge);
        informationButton = (ImageButton) this.findViewById(R.id.main_screen_button_information);
        footerLayout = this.findViewById(R.id.main_screen_layout_footer);
        logoImage = (ImageView) this.findViewById(R.id.main_screen_image_logo);
        cloudsLayout = (RelativeLayout) this.findViewById(R.id.main_screen_layout_clouds);
        // INVISIBLE rather than GONE keeps these views in the layout pass, so their sizes are
        // known by the time the delayed intro reads them.
        freePlayButton.setVisibility(View.INVISIBLE);
        challengeButton.setVisibility(View.INVISIBLE);
        footerLayout.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.INVISIBLE);
        socialButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        challengeButton.setOnClickListener(this);
        freePlayButton.setOnClickListener(this);
        informationButton.setOnClickListener(this);
        facebookButton = (ImageButton) this.findViewById(R.id.main_screen_button_facebook);
        facebookButton.setOnClickListener(this);
        twitterButton = (ImageButton) this.findViewById(R.id.main_screen_button_twitter);
        twitterButton.setOnClickListener(this);
        soundButton = (ImageButton) this.findViewById(R.id.main_screen_button_sound);
        soundButton.setOnClickListener(this);
        // A missing preference counts as sound on, and the button image is then set to match.
        soundOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.PREF_SOUND), true);
        updateSoundButton(soundOn);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume. The intro and the clouds read view widths and heights, which stay
        // zero until the first layout pass, so the work is posted with a one-second delay. The
        // first resume adds ten clouds, and every cloud replaces itself when it ends, so the
        // number of clouds stays at ten.
        freePlayButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cloudsLayout.getChildCount() == 0) {
                    for (int i = 0; i < 10; i++) {
                        addCloud();
                    }
                }
                // The intro sits outside the child-count guard, so the buttons, footer and logo
                // animate in again after every resume.
                startIntroAnimations();
            }
        }, 1000);

    }

    /**
     * Chooses the sound button image from the given flag only; it does not touch the stored
     * preference.
     */
    private void updateSoundButton(boolean soundOn) {
        if (soundOn) {
            soundButton.setImageResource(R.drawable.btn_sound);
        } else {
            soundButton.setImageResource(R.drawable.btn_no_sound);
        }

    }

    /**
     * Adds one cloud at a random height and animates it across the layout. When its animation
     * ends, the cloud starts its own replacement, which keeps the count steady.
     */
    private void addCloud() {
        final ImageView cloud = new ImageView(this);
        // Math.round of a value in [0, 6) gives 0 through 6, so 5 and 6 both fall to the default
        // image.
        int rand = (int) Math.round(Math.random() * 6);
        switch (rand) {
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
        }
        // Each cloud is square, with sides 40% of the layout's width; a 500 px wide layout gives
        // 200 by 200.
        LayoutParams layoutParams = new LayoutParams((int) (cloudsLayout.getWidth() * 0.4f), (int) (cloudsLayout.getWidth() * 0.4f));
        // The top margin places the cloud anywhere from the top edge down to just above the
        // layout's bottom.
        layoutParams.setMargins(0, (int) (Math.random() * cloudsLayout.getHeight()), 0, 0);
        cloudsLayout.addView(cloud, layoutParams);
        // Travels from one layout width left of its place to one layout width right of it, plus
        // the cloud's current width on each side.
        Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
                -cloud.getWidth() - cloudsLayout.getWidth(), Animation.ABSOLUTE, cloud.getWidth() + cloudsLayout.getWidth(), Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        // Each cloud takes between 8000 and 15999 ms, so the clouds drift at different speeds.
        translateAnimation.setDuration(8000 + (int) (Math.random() * 8000));
        translateAnimation.setAnimationListener(new AnimationEndListener() {

            public void onAnimationEnd(Animation animation) {
                // The cloud is hidden at once so it does not flash back at its resting place, and
                // the replacement is added. The view itself is removed 200 ms later by a posted
                // task rather than inside this callback.
                cloud.setVisibility(View.INVISIBLE);
                addCloud();
                cloudsLayout.postDelayed(new Runnable() {
                    public void run() {
                        cloudsLayout.removeView(cloud);
                    }
                }, 200);
            }
        });
        cloud.startAnimation(translateAnimation);
    }

    /**
     * A custom Animation that turns its view about the Y axis through a Camera and moves it along
     * Z, building the matrix fresh for each frame.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final float centerX;
        private final float centerY;
        private final float depth;
        private final boolean reverse;
        /**
         * Created in initialize, which the framework calls before the first frame, so
         * applyTransformation can use it.
         */
        private Camera camera;

        /**
         * Creates a 3D flip animation between two angles around the Y axis,
         * combined with a translation along the Z axis.
         *
         * @param fromDegrees start angle
         * @param toDegrees   end angle
         * @param centerX     the center of the transformation on X
         * @param centerY     the center of the transformation on Y
         * @param depth       the largest translation on Z
         * @param reverse     if true, the Z translation grows over time instead of shrinking
         */
        FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean reverse) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
            this.centerX = centerX;
            this.centerY = centerY;
            this.depth = depth;
            this.reverse = reverse;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = this.fromDegrees;
            // The angle moves linearly with interpolated time; from -180 to 0 at time 0.25 it is
            // -135. An overshoot interpolator pushes time above 1, so the angle briefly passes
            // toDegrees.
            float degrees = fromDegrees + (this.toDegrees - fromDegrees) * interpolatedTime;
            final float centerX = this.centerX;
            final float centerY = this.centerY;
            final Camera camera = this.camera;
            final Matrix matrix = t.getMatrix();
            // Saving here and restoring after the matrix is read keeps this frame's Camera changes
            // from carrying into the next frame.
            camera.save();
            // When not reversed, the Z offset falls from depth at the start to 0 at the end; when
            // reversed, it rises from 0 to depth.
            if (reverse) {
                camera.translate(0f, 0f, this.depth * interpolatedTime);
            } else {
                camera.translate(0f, 0f, this.depth * (1 - interpolatedTime));
            }
            camera.rotateY(degrees);

            camera.getMatrix(matrix);
            camera.restore();
            // Moving the center to the origin before the camera matrix and back after it makes the
            // turn pivot on (centerX, centerY) instead of the view's top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);

        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
        }
    }

    /**
     * Returns true only when an active network exists and is connected or still connecting; no
     * active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } else {
            return false;
        }
    }

}
