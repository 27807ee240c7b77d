/*
 * Shows the outcome of a challenge level from Intent extras: the score as one image per digit, up
 * to three filled stars, a cleared or failed label, and the level's stored top score when that is
 * higher than this score. The level number and the pass flag decide which footer appears: the full
 * one with a continue button, or a short one without it. Each button starts GameActivity or
 * LevelsActivity and then finishes this screen, so it does not stay on the back stack. The top
 * score preference is only read here.
 */
package com.rentanor.android.paid.bubblewrapgame;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.LevelsActivity;
import com.talleto.bubblewrapgame.BaseActivity;
import com.rentanor.android.paid.sound.SoundHelper;

public class ScoreActivity extends BaseActivity implements OnClickListener {

    /**
     * Extra keys that the starting Intent must use. passedLevelExtra carries the level number and
     * isPassed carries the pass flag.
     */
    public static String levelScoreExtra = "level_score_extra";
    public static String starsScoreExtra = "stars_score_extra";
    public static String passedLevelExtra = "passed_score_extra";
    public static String isPassed = "is_passed";

    private ImageView scoreDigit1;
    private ImageView scoreDigit2;
    private ImageView scoreDigit3;
    private ImageView scoreDigit4;
    private ImageView scoreDigit5;
    private ImageView scoreDigit6;

    private ImageButton continueButton;
    private ImageButton levelsButton;
    private ImageButton replayButton;

    private ImageView firstStar;
    private ImageView secondStar;
    private ImageView thirdStar;

    private int level;

    private ImageView levelNumberImage;

    private ImageView newHighScoreImage;

    private ImageView levelClearedImage;

    private int score;

    private int stars;

    private boolean passed;

    /**
     * Turns the score into decimal text, and each of the six digit views shows one character from
     * left to right. A score of 1234 fills slots one to four and leaves five and six as the layout
     * set them. Digits past the sixth are not shown.
     */
    private void showScoreDigits() {
        String scoreText = "" + getIntent().getIntExtra(levelScoreExtra, 0);
        // Converting an int always gives at least one character, so the first slot is always
        // filled; a score of 0 shows a single 0.
        if (scoreText.length() > 0) {
            scoreDigit1.setVisibility(View.VISIBLE);
            scoreDigit1.setImageResource(digitResource(scoreText.charAt(0)));
        }
        if (scoreText.length() > 1) {
            scoreDigit2.setVisibility(View.VISIBLE);
            scoreDigit2.setImageResource(digitResource(scoreText.charAt(1)));
        }
        if (scoreText.length() > 2) {
            scoreDigit3.setVisibility(View.VISIBLE);
            scoreDigit3.setImageResource(digitResource(scoreText.charAt(2)));
        }
        if (scoreText.length() > 3) {
            scoreDigit4.setVisibility(View.VISIBLE);
            scoreDigit4.setImageResource(digitResource(scoreText.charAt(3)));
        }
        if (scoreText.length() > 4) {
            scoreDigit5.setVisibility(View.VISIBLE);
            scoreDigit5.setImageResource(digitResource(scoreText.charAt(4)));
        }
        if (scoreText.length() > 5) {
            scoreDigit6.setVisibility(View.VISIBLE);
            scoreDigit6.setImageResource(digitResource(scoreText.charAt(5)));
        }
    }

    /**
     * Reads the top score stored under the PREF_TOP_SCORE text with the level number appended; for
     * level 3 the key is that text followed by 3. It then adds one digit image per character to
     * highScoreLayout.
     */
    private void showHighScore() {
        LinearLayout highScoreLayout = (LinearLayout) findViewById(R.id.highScoreLayout);
        String highScore = "" + PreferenceManager //
                .getDefaultSharedPreferences(this) //
                .getInt(getString(R.string.PREF_TOP_SCORE) + level, 0);
        for (int i = 0; i < highScore.length(); i++) {
            ImageView newHighScore = new ImageView(this);
            newHighScore.setImageResource(digitResource(highScore.charAt(i)));
            newHighScore.setLayoutParams(new Gallery.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            highScoreLayout.addView(newHighScore);
        }

    }

    /**
     * Any stars value outside 1 to 3 leaves all three images as the layout drew them.
     */
    private void showStars() {
        if (stars == 1) {
            firstStar.setImageResource(R.drawable.star_full);
        } else if (stars == 2) {
            firstStar.setImageResource(R.drawable.star_full);
            secondStar.setImageResource(R.drawable.star_full);
        } else if (stars == 3) {
            firstStar.setImageResource(R.drawable.star_full);
            secondStar.setImageResource(R.drawable.star_full);
            thirdStar.setImageResource(R.drawable.star_full);

        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.score_screen_button_continue:
                // Continue starts the next level in challenge mode. It is wired only when the
                // level was passed and is below 20.
                Intent intent = new Intent(this, GameActivity.class);
                intent //
                        .putExtra(GameActivity.EXTRA_IS_CHALLENGE, true) //
                        .putExtra(GameActivity.EXTRA_LEVEL, level + 1);
                startActivity(intent);
                finish();
                break;

            // Each footer has its own levels and replay buttons, so each action answers to two
            // ids.
            case R.id.score_screen_button_levels:
            case R.id.score_screen_button_levels_short:
                startActivity(new Intent(this, LevelsActivity.class));
                this.finish();
                break;
            case R.id.score_screen_button_reply:
            case R.id.score_screen_reply_short:
                // Replay restarts the same level in challenge mode.
                Intent replayIntent = new Intent(this, GameActivity.class);
                replayIntent.putExtra(GameActivity.EXTRA_IS_CHALLENGE, true);
                replayIntent.putExtra(GameActivity.EXTRA_LEVEL, level);
                startActivity(replayIntent);
                this.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSmallDevice()) {
            setContentView(R.layout.score_layout_small);
        } else {
            setContentView(R.layout.score_layout);
        }

        firstStar = (ImageView) findViewById(R.id.firstStarImageView);
        secondStar = (ImageView) findViewById(R.id.secondStarImageView);
        thirdStar = (ImageView) findViewById(R.id.thirdStarImageView);
        scoreDigit1 = (ImageView) findViewById(R.id.newHighScore1);
        scoreDigit2 = (ImageView) findViewById(R.id.newHighScore2);
        scoreDigit3 = (ImageView) findViewById(R.id.newHighScore3);
        scoreDigit4 = (ImageView) findViewById(R.id.newHighScore4);
        scoreDigit5 = (ImageView) findViewById(R.id.newHighScore5);
        scoreDigit6 = (ImageView) findViewById(R.id.newHighScore6);
        newHighScoreImage = (ImageView) findViewById(R.id.score_new_high_score_img);
        levelClearedImage = (ImageView) findViewById(R.id.score_level_cleared_img);
        levelNumberImage = (ImageView) findViewById(R.id.imageButton1);
        // The level number arrives under passedLevelExtra, while levelScoreExtra carries the
        // score. A missing level defaults to 1.
        level = getIntent().getIntExtra(ScoreActivity.passedLevelExtra, 1);

        // Uses the int overload, which has images for levels 0 to 20.
        levelNumberImage.setImageResource(digitResource(level));

        passed = getIntent().getBooleanExtra(isPassed, false);
        // A failed level, or a passed level of 20 or higher, gets the short footer without
        // continue; passing level 20, for example, offers only levels and replay. In that case
        // continueButton stays null and is never used.
        if (!passed || level >= 20) {
            levelsButton = (ImageButton) findViewById(R.id.score_screen_button_levels_short);
            replayButton = (ImageButton) findViewById(R.id.score_screen_reply_short);
            findViewById(R.id.score_screen_layout_footer).setVisibility(View.INVISIBLE);
            findViewById(R.id.score_screen_layout_footer_short).setVisibility(View.VISIBLE);
        } else {
            continueButton = (ImageButton) findViewById(R.id.score_screen_button_continue);
            levelsButton = (ImageButton) findViewById(R.id.score_screen_button_levels);
            replayButton = (ImageButton) findViewById(R.id.score_screen_button_reply);
            continueButton.setOnClickListener(this);
        }

        // These two buttons come from whichever footer was chosen above.
        levelsButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);

        score = getIntent().getIntExtra(levelScoreExtra, 0);
        // A missing stars extra counts as one star, and a missing score counts as 0.
        stars = getIntent().getIntExtra(starsScoreExtra, 1);
        passed = getIntent().getBooleanExtra(isPassed, false);
        // On a pass the label keeps its layout image; otherwise it is swapped for the failed
        // image.
        if (!passed) {
            levelClearedImage.setBackgroundResource(R.drawable.txt_level_failed);
        }
        showStars();
        showScoreDigits();
        // Same key that showHighScore reads, used here to compare against this run's score.
        int top = PreferenceManager //
                .getDefaultSharedPreferences(this) //
                .getInt(getString(R.string.PREF_TOP_SCORE) + level, 0);
        // Only a stored top score strictly above this score is shown, under a score label. An
        // equal or lower one, such as top 300 with score 300, hides the new-high-score image
        // instead.
        if (top > score) {
            findViewById(R.id.score_new_high_score_top_img).setBackgroundResource(R.drawable.txt_score);
            showHighScore();
        } else {
            newHighScoreImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoundHelper.resume();
    }

    /**
     * Maps a digit character to its image; any other character, such as a minus sign, falls to the
     * 1 image.
     */
    private int digitResource(char c) {
        switch (c) {
            case '0':
                return R.drawable.number_level_unlocked_btn_0;
            case '1':
                return R.drawable.number_level_unlocked_btn_1;
            case '2':
                return R.drawable.number_level_unlocked_btn_2;
            case '3':
                return R.drawable.number_level_unlocked_btn_3;
            case '4':
                return R.drawable.number_level_unlocked_btn_4;
            case '5':
                return R.drawable.number_level_unlocked_btn_5;
            case '6':
                return R.drawable.number_level_unlocked_btn_6;
            case '7':
                return R.drawable.number_level_unlocked_btn_7;
            case '8':
                return R.drawable.number_level_unlocked_btn_8;
            case '9':
                return R.drawable.number_level_unlocked_btn_9;
            default:
                return R.drawable.number_level_unlocked_btn_1;
        }
    }

    /**
     * Maps a number from 0 to 20 to its image; any other value, such as 25 or -1, gets the 9
     * image.
     */
    private int digitResource(int i) {
        switch (i) {
            case 0:
                return R.drawable.number_level_unlocked_btn_0;
            case 1:
                return R.drawable.number_level_unlocked_btn_1;
            case 2:
                return R.drawable.number_level_unlocked_btn_2;
            case 3:
                return R.drawable.number_level_unlocked_btn_3;
            case 4:
                return R.drawable.number_level_unlocked_btn_4;
            case 5:
                return R.drawable.number_level_unlocked_btn_5;
            case 6:
                return R.drawable.number_level_unlocked_btn_6;
            case 7:
                return R.drawable.number_level_unlocked_btn_7;
            case 8:
                return R.drawable.number_level_unlocked_btn_8;
            case 9:
                return R.drawable.number_level_unlocked_btn_9;
            case 10:
                return R.drawable.number_level_unlocked_btn_10;
            case 11:
                return R.drawable.number_level_unlocked_btn_11;
            case 12:
                return R.drawable.number_level_unlocked_btn_12;
            case 13:
                return R.drawable.number_level_unlocked_btn_13;
            case 14:
                return R.drawable.number_level_unlocked_btn_14;
            case 15:
                return R.drawable.number_level_unlocked_btn_15;
            case 16:
                return R.drawable.number_level_unlocked_btn_16;
            case 17:
                return R.drawable.number_level_unlocked_btn_17;
            case 18:
                return R.drawable.number_level_unlocked_btn_18;
            case 19:
                return R.drawable.number_level_unlocked_btn_19;
            case 20:
                return R.drawable.number_level_unlocked_btn_20;
            default:
                return R.drawable.number_level_unlocked_btn_9;
        }
    }

}
