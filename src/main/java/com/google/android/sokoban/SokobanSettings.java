/*
 * Builds the game's settings screen in code: one root screen with three headed groups of
 * checkboxes, followed by a single list choice. Each preference has a string key, and
 * PreferenceActivity stores the user's choice in the app's shared preferences under that key, so
 * any code reading these settings must use the same key strings. The order of the addPreference
 * calls is the order shown on screen.
 */
package com.google.android.sokoban;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SokobanSettings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle icicle) {
		// Must run first, because the preference manager used on the next line belongs to the
		// activity state set up here.
		super.onCreate(icicle);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		// Categories get no children here; each item is added to root right after its category, so
		// a heading groups items only by where it sits in the flat list.
		PreferenceCategory deadCellCategory = new PreferenceCategory(this);
		deadCellCategory.setTitle(R.string.dead_cell_category);
		root.addPreference(deadCellCategory);
		
		CheckBoxPreference showDeadCells = new CheckBoxPreference(this);
		// The key is the name this boolean is stored under; renaming it leaves values already
		// saved under the old key unread.
		showDeadCells.setKey("show_dead_cells");
		showDeadCells.setTitle(R.string.show_dead_cells);
		showDeadCells.setSummary(R.string.show_dead_cells_summary);
		root.addPreference(showDeadCells);
		
		CheckBoxPreference alertDeadCells = new CheckBoxPreference(this);
		alertDeadCells.setKey("alert_dead_cells");
		alertDeadCells.setTitle(R.string.alert_dead_cells);
		alertDeadCells.setSummary(R.string.alert_dead_cells_summary);
		root.addPreference(alertDeadCells);
		
		PreferenceCategory deadlockCategory = new PreferenceCategory(this);
		deadlockCategory.setTitle(R.string.deadlock_category);
		root.addPreference(deadlockCategory);
		
		CheckBoxPreference showDeadlocks = new CheckBoxPreference(this);
		showDeadlocks.setKey("show_deadlocks");
		showDeadlocks.setTitle(R.string.show_deadlocks);
		showDeadlocks.setSummary(R.string.show_deadlocks_summary);
		root.addPreference(showDeadlocks);
		
		CheckBoxPreference alertDeadlocks = new CheckBoxPreference(this);
		alertDeadlocks.setKey("alert_deadlocks");
		alertDeadlocks.setTitle(R.string.alert_deadlocks);
		alertDeadlocks.setSummary(R.string.alert_deadlocks_summary);
		root.addPreference(alertDeadlocks);
		
		PreferenceCategory otherCategory = new PreferenceCategory(this);
		otherCategory.setTitle(R.string.other_category);
		root.addPreference(otherCategory);
		
		CheckBoxPreference singleStepUndo = new CheckBoxPreference(this);
		singleStepUndo.setKey("single_step_undo");
		singleStepUndo.setTitle(R.string.single_step_undo);
		singleStepUndo.setSummary(R.string.single_step_undo_summary);
		root.addPreference(singleStepUndo);

		CheckBoxPreference autoRotate = new CheckBoxPreference(this);
		autoRotate.setKey("auto_rotate");
		autoRotate.setTitle(R.string.auto_rotate);
		autoRotate.setSummary(R.string.auto_rotate_summary);
		root.addPreference(autoRotate);

		CheckBoxPreference disableGameMessages = new CheckBoxPreference(this);
		disableGameMessages.setKey("disable_game_messages");
		disableGameMessages.setTitle(R.string.disable_game_messages);
		disableGameMessages.setSummary(R.string.disable_game_messages_summary);
		root.addPreference(disableGameMessages);
		
		CheckBoxPreference onScreenButtons = new CheckBoxPreference(this);
		onScreenButtons.setKey("onscreen_buttons");
		onScreenButtons.setTitle(R.string.onscreen_buttons);
		onScreenButtons.setSummary(R.string.onscreen_buttons_summary);
		// This is the only checkbox given a checked state in code.
		onScreenButtons.setChecked(true);
		root.addPreference(onScreenButtons);
		
		CheckBoxPreference autoSubmitBest = new CheckBoxPreference(this);
		autoSubmitBest.setKey("auto_submit_best");
		autoSubmitBest.setTitle(R.string.auto_submit_best);
		autoSubmitBest.setSummary(R.string.auto_submit_best_summary);
		root.addPreference(autoSubmitBest);
		
		ListPreference touchScreenMode = new ListPreference(this);
		// Entries are the labels shown and entryValues are what gets stored under the key, matched
		// by index, so both arrays need the same length and order; picking the second label stores
		// the second value as a string.
		touchScreenMode.setEntries(R.array.touch_screen_options);
		touchScreenMode.setEntryValues(R.array.touch_screen_option_values);
		touchScreenMode.setDialogTitle(R.string.touch_screen_mode);
		touchScreenMode.setKey("touch_screen_mode");
		touchScreenMode.setTitle(R.string.touch_screen_mode);
		touchScreenMode.setSummary(R.string.touch_screen_mode_summary);
		root.addPreference(touchScreenMode);
		
		// Installs the finished tree as the screen this activity displays and saves choices from.
		setPreferenceScreen(root);
	}
}
