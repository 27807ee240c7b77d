/*
 * Shows a 20-button level picker that starts GameActivity in challenge mode. initFields gathers
 * the button layouts and number images into two parallel lists and reads the highest unlocked
 * level from the default shared preferences. It then restyles that many buttons, from the first,
 * as unlocked with their number image. onClick sends the main-menu button to MainScreen and treats
 * any other view as a level button read through its string tag, starting GameActivity only when
 * that level is unlocked. Unlock state is read only in onCreate, so the screen shows changes only
 * when the activity is created again.
 */
package com.talleto.bubblewrapgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LevelsActivity extends BaseActivity implements View.OnClickListener{
	
	public static String EXTRA_UNLOCKED_LEVEL = "EXTRA_UNLOCKED_LEVEL";
	
	private ImageButton mButtonMainMenu;
	
	/**
	 * This holds the highest unlocked level, 1-based, from preferences; level n is playable when n
	 * <= _maxLevel.
	 */
	private int _maxLevel;
	
	/**
	 * These are parallel lists in level order: index i holds the button and the image for level i
	 * + 1.
	 */
	private ArrayList<LinearLayout> _buttons;
	private ArrayList<ImageView> _images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.levels_activity_layout);

		// This replaces the layout just set. Both variants must define every id looked up below,
		// including levelBtn1 to levelBtn20 and levelImg1 to levelImg20.
		if (isSmallDevice()) {
			setContentView(R.layout.levels_activity_layout_small);
		} else {
			setContentView(R.layout.levels_activity_layout);
		}
        
        //getting references to buttons 
        
        
        mButtonMainMenu = (ImageButton) findViewById(R.id.levels_activity_button_main_menu);
        // The activity itself handles clicks for the menu button and for all 20 level buttons;
        // onClick tells them apart.
        mButtonMainMenu.setOnClickListener(this);
        
       // This must run after setContentView, since every findViewById in it searches the layout
       // chosen above.
       initFields();
        
    }
	
	/**
	 * Each named field is also added, in order, to _buttons or _images; after initFields only the
	 * lists are read.
	 */
	private LinearLayout btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn10, btn11, btn12, btn13, btn14, btn15, btn16, btn17, btn18, btn19, btn20;
	private ImageView img1, img2, img3, img4, img5, img6, img7, img8, img9, img10, img11, img12, img13, img14, img15, img16, img17, img18, img19, img20;
	/**
	 * The main menu button is matched by reference, and every other view is handled as a level
	 * button identified by its tag.
	 */
	public void onClick(View view) {
		if (view == mButtonMainMenu){
			// This branch does not finish, so the levels screen stays beneath MainScreen on the
			// back stack.
			Intent intent = new Intent(this, MainScreen.class);
            startActivity (intent);
		} else{
			// The tag must be a decimal string. The layout tags every level button with its number, and
			// initFields sets the same tags again on unlocked buttons.
			int levelNr = Integer.parseInt((String) view.getTag());
			// Locked levels still receive clicks, so this test is what blocks them. With _maxLevel
			// 3, a tap on level 5 parses 5, fails 5 <= 3 and does nothing.
			if (levelNr <= _maxLevel){
				Intent intent = new Intent(this, GameActivity.class);
                // The game receives the challenge flag and the 1-based level number under
                // GameActivity's own extra keys.
                intent.putExtra(GameActivity.EXTRA_IS_CHALLENGE,true);
                intent.putExtra(GameActivity.EXTRA_LEVEL, levelNr);
               startActivity(intent);
                // Finishing removes the picker, so leaving the game returns to whatever lies below
                // it rather than here.
                finish();
			}
		}
			
	}
	
	/**
	 * Maps a level number from 1 to 20 to its unlocked number drawable; anything else, 0 or 21 for
	 * instance, keeps the level 1 image set at the start.
	 */
	private int imageForChar(int num){
		int result = R.drawable.number_level_unlocked_btn_1;
		switch (num) {
		case 1:
			result = R.drawable.number_level_unlocked_btn_1;
			break;

		case 2:
			result = R.drawable.number_level_unlocked_btn_2;
			break;
		case 3:
			result = R.drawable.number_level_unlocked_btn_3;
			break;
		case 4:
			result = R.drawable.number_level_unlocked_btn_4;
			break;
		case 5:
			result = R.drawable.number_level_unlocked_btn_5;
			break;
		case 6:
			result = R.drawable.number_level_unlocked_btn_6;
			break;
		case 7:
			result = R.drawable.number_level_unlocked_btn_7;
			break;
		case 8:
			result = R.drawable.number_level_unlocked_btn_8;
			break;
		case 9:
			result = R.drawable.number_level_unlocked_btn_9;
			break;
		case 10:
			result = R.drawable.number_level_unlocked_btn_10;
			break;
		case 11:
			result = R.drawable.number_level_unlocked_btn_11;
			break;
		case 12:
			result = R.drawable.number_level_unlocked_btn_12;
			break;
		case 13:
			result = R.drawable.number_level_unlocked_btn_13;
			break;
		case 14:
			result = R.drawable.number_level_unlocked_btn_14;
			break;
		case 15:
			result = R.drawable.number_level_unlocked_btn_15;
			break;
		case 16:
			result = R.drawable.number_level_unlocked_btn_16;
			break;
		case 17:
			result = R.drawable.number_level_unlocked_btn_17;
			break;
		case 18:
			result = R.drawable.number_level_unlocked_btn_18;
			break;
		case 19:
			result = R.drawable.number_level_unlocked_btn_19;
			break;
		case 20:
			result = R.drawable.number_level_unlocked_btn_20;
			break;

		default:
			break;
		}
		return result;
	}
	
	/**
	 * Looks up the 20 buttons and 20 images in level order and registers this activity as the
	 * click listener on each button. It then applies the stored unlock level.
	 */
	private void initFields(){
		_buttons = new ArrayList<LinearLayout>();
	    _images = new ArrayList<ImageView>();
	    
        // Insertion order defines the list index used below: btn1 lands at index 0 and btn20 at
        // index 19.
        btn1 = (LinearLayout) findViewById(R.id.levelBtn1);
        btn1.setOnClickListener(this);
        _buttons.add(btn1);
        btn2 = (LinearLayout) findViewById(R.id.levelBtn2);
        btn2.setOnClickListener(this);
        _buttons.add(btn2);
        btn3 = (LinearLayout) findViewById(R.id.levelBtn3);
        btn3.setOnClickListener(this);
        _buttons.add(btn3);
        btn4 = (LinearLayout) findViewById(R.id.levelBtn4);
        btn4.setOnClickListener(this);
        _buttons.add(btn4);
        btn5 = (LinearLayout) findViewById(R.id.levelBtn5);
        btn5.setOnClickListener(this);
        _buttons.add(btn5);
        btn6 = (LinearLayout) findViewById(R.id.levelBtn6);
        btn6.setOnClickListener(this);
        _buttons.add(btn6);
        btn7 = (LinearLayout) findViewById(R.id.levelBtn7);
        btn7.setOnClickListener(this);
        _buttons.add(btn7);
        btn8 = (LinearLayout) findViewById(R.id.levelBtn8);
        btn8.setOnClickListener(this);
        _buttons.add(btn8);
        btn9 = (LinearLayout) findViewById(R.id.levelBtn9);
        btn9.setOnClickListener(this);
        _buttons.add(btn9);
        btn10 = (LinearLayout) findViewById(R.id.levelBtn10);
        btn10.setOnClickListener(this);
        _buttons.add(btn10);
        btn11 = (LinearLayout) findViewById(R.id.levelBtn11);
        btn11.setOnClickListener(this);
        _buttons.add(btn11);
        btn12 = (LinearLayout) findViewById(R.id.levelBtn12);
        btn12.setOnClickListener(this);
        _buttons.add(btn12);
        btn13 = (LinearLayout) findViewById(R.id.levelBtn13);
        btn13.setOnClickListener(this);
        _buttons.add(btn13);
        btn14 = (LinearLayout) findViewById(R.id.levelBtn14);
        btn14.setOnClickListener(this);
        _buttons.add(btn14);
        btn15 = (LinearLayout) findViewById(R.id.levelBtn15);
        btn15.setOnClickListener(this);
        _buttons.add(btn15);
        btn16 = (LinearLayout) findViewById(R.id.levelBtn16);
        btn16.setOnClickListener(this);
        _buttons.add(btn16);
        btn17 = (LinearLayout) findViewById(R.id.levelBtn17);
        btn17.setOnClickListener(this);
        _buttons.add(btn17);
        btn18 = (LinearLayout) findViewById(R.id.levelBtn18);
        btn18.setOnClickListener(this);
        _buttons.add(btn18);
        btn19 = (LinearLayout) findViewById(R.id.levelBtn19);
        btn19.setOnClickListener(this);
        _buttons.add(btn19);
        btn20 = (LinearLayout) findViewById(R.id.levelBtn20);
        btn20.setOnClickListener(this);
        _buttons.add(btn20);
        
        
        // Images are added in the same order as the buttons, keeping index i paired with level i +
        // 1 in both lists.
        img1 = (ImageView) findViewById(R.id.levelImg1);
        _images.add(img1);
        img2 = (ImageView) findViewById(R.id.levelImg2);
        _images.add(img2);
        img3 = (ImageView) findViewById(R.id.levelImg3);
        _images.add(img3);
        img4 = (ImageView) findViewById(R.id.levelImg4);
        _images.add(img4);
        img5 = (ImageView) findViewById(R.id.levelImg5);
        _images.add(img5);
        img6 = (ImageView) findViewById(R.id.levelImg6);
        _images.add(img6);
        img7 = (ImageView) findViewById(R.id.levelImg7);
        _images.add(img7);
        img8 = (ImageView) findViewById(R.id.levelImg8);
        _images.add(img8);
        img9 = (ImageView) findViewById(R.id.levelImg9);
        _images.add(img9);
        img10 = (ImageView) findViewById(R.id.levelImg10);
        _images.add(img10);
        img11 = (ImageView) findViewById(R.id.levelImg11);
        _images.add(img11);
        img12 = (ImageView) findViewById(R.id.levelImg12);
        _images.add(img12);
        img13 = (ImageView) findViewById(R.id.levelImg13);
        _images.add(img13);
        img14 = (ImageView) findViewById(R.id.levelImg14);
        _images.add(img14);
        img15 = (ImageView) findViewById(R.id.levelImg15);
        _images.add(img15);
        img16 = (ImageView) findViewById(R.id.levelImg16);
        _images.add(img16);
        img17 = (ImageView) findViewById(R.id.levelImg17);
        _images.add(img17);
        img18 = (ImageView) findViewById(R.id.levelImg18);
        _images.add(img18);
        img19 = (ImageView) findViewById(R.id.levelImg19);
        _images.add(img19);
        img20 = (ImageView) findViewById(R.id.levelImg20);
        _images.add(img20);
        
        
        

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Level 1 is unlocked when the preference has never been written, so a first launch shows
        // exactly one playable level.
        _maxLevel = prefs.getInt(getString(R.string.PREF_MAX_LEVEL), 1);
        
        // _maxLevel must stay within 0 to 20. A larger value runs past the 20 list entries and get
        // throws IndexOutOfBoundsException, while 0 or less unlocks nothing and leaves every level
        // unplayable.
        for (int i = 0; i < _maxLevel; i++) {
        	_buttons.get(i).setBackgroundResource(R.drawable.btn_level_unlocked);
        	// This sets the decimal tag that onClick parses; for i = 2 the tag is "3", matching
        	// level 3.
        	_buttons.get(i).setTag((i + 1)+"");
        	// The 1-based level is passed in, so button index 0 gets the level 1 image.
        	_images.get(i).setBackgroundResource(imageForInt(i + 1));
        	// Showing the number is part of unlocking; levels past _maxLevel keep whatever
        	// visibility the layout gives them.
        	_images.get(i).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks up the number drawable for a level. There is no case for 9, so level 9 falls to the
	 * default and keeps the initial btn_9 value. Any number outside 0 to 20 does the same, so 25
	 * would also show the level 9 image.
	 */
	private int imageForInt(int d){
        int result = R.drawable.number_level_unlocked_btn_9;
        switch (d) {
            case 0:
                result = R.drawable.number_level_unlocked_btn_0;
                break;
            case 1:
                result = R.drawable.number_level_unlocked_btn_1;
                break;
            case 2:
                result = R.drawable.number_level_unlocked_btn_2;
                break;
            case 3:
                result = R.drawable.number_level_unlocked_btn_3;
                break;
            case 4:
                result = R.drawable.number_level_unlocked_btn_4;
                break;
            case 5:
                result = R.drawable.number_level_unlocked_btn_5;
                break;
            case 6:
                result = R.drawable.number_level_unlocked_btn_6;
                break;
            case 7:
                result = R.drawable.number_level_unlocked_btn_7;
                break;
            case 8:
                result = R.drawable.number_level_unlocked_btn_8;
                break;
            case 10:
                result = R.drawable.number_level_unlocked_btn_10;
                break;
            case 11:
                result = R.drawable.number_level_unlocked_btn_11;
                break;
            case 12:
                result = R.drawable.number_level_unlocked_btn_12;
                break;
            case 13:
                result = R.drawable.number_level_unlocked_btn_13;
                break;
            case 14:
                result = R.drawable.number_level_unlocked_btn_14;
                break;
            case 15:
                result = R.drawable.number_level_unlocked_btn_15;
                break;
            case 16:
                result = R.drawable.number_level_unlocked_btn_16;
                break;
            case 17:
                result = R.drawable.number_level_unlocked_btn_17;
                break;
            case 18:
                result = R.drawable.number_level_unlocked_btn_18;
                break;
            case 19:
                result = R.drawable.number_level_unlocked_btn_19;
                break;
            case 20:
                result = R.drawable.number_level_unlocked_btn_20;
                break;

            default:
                break;
        }
        return result;
    }
	
	/**
	 * Nothing is added to the default here; the unlock display is set only in onCreate and is not
	 * refreshed on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	
	}
}
