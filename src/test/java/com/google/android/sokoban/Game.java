package com.google.android.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the game the way its user does: the launcher activity, its dialogs, menu and keys. */
final class Game {
    static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    /** Solves level 1 of the default collection, uRRRRlldRRR: 11 moves, 7 pushes. */
    static final int[] LEVEL_1 = { UP, RIGHT, RIGHT, RIGHT, RIGHT, LEFT, LEFT, DOWN, RIGHT, RIGHT, RIGHT };
    /** Solves level 2, lddrUluRRllluurrrrdDlllUluR. */
    static final int[] LEVEL_2 = { LEFT, DOWN, DOWN, RIGHT, UP, LEFT, UP, RIGHT, RIGHT, LEFT, LEFT, LEFT, UP, UP,
        RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, LEFT, LEFT, LEFT, UP, LEFT, UP, RIGHT };

    final ActivityController<Sokoban> controller;
    final Sokoban sokoban;
    final SokobanView view;
    private Intent mStarted;

    Game(ActivityController<Sokoban> controller) {
        this.controller = controller;
        sokoban = controller.get();
        view = sokoban.findViewById(R.id.sokoban);
    }

    /** A fresh install started: the first-run dialog closed with OK and Continue pressed. */
    static Game start() {
        Game game = new Game(Robolectric.buildActivity(Sokoban.class).setup());
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        game.click(R.id.continue_button);
        return game;
    }

    /** The settings file that the settings screen writes; the game listens to it. */
    SharedPreferences.Editor settings() {
        return sokoban.getSharedPreferences("com.google.android.sokoban_preferences", 0).edit();
    }

    static void dialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(sokoban, id);
    }

    void click(int id) {
        sokoban.findViewById(id).performClick();
        draw();
    }

    /** Draws a few frames, as the screen does; each frame plays one step of an animation. */
    void draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            view.draw(canvas);
        }
        idle();
    }

    void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            sokoban.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            draw();
        }
    }

    /** The man's cell on the board. */
    int[] man() {
        return new int[] { view.mPlayingField.getX(), view.mPlayingField.getY() };
    }

    /** Touches the centre of a cell of the board with one touch action. */
    void touch(int action, int i, int j) {
        int grid = field("mCurrentGridSize");
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, field("mOffsetX") + i * grid + grid / 2f,
                field("mOffsetY") + j * grid + grid / 2f, 0));
        draw();
    }

    void tap(int i, int j) {
        touch(MotionEvent.ACTION_DOWN, i, j);
        touch(MotionEvent.ACTION_UP, i, j);
    }

    private int field(String name) {
        return (Integer) field(view, name);
    }

    /** Where the view last drew one of its pieces of art, such as mDeadManDisplay. */
    Rect drawn(String art) {
        return ((Drawable) field(view, art)).getBounds();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the options-menu item titled with the given string, in submenus too. */
    void menu(int titleId) {
        menu(sokoban, titleId);
        draw();
    }

    static void menu(Activity activity, int titleId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = find(menu, activity.getText(titleId));
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static MenuItem find(Menu menu, CharSequence title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.toString().equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = find(item.getSubMenu(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the activity that the last menu pick asked for, as Android does. */
    <T extends Activity> T child(Class<T> type) {
        mStarted = shadowOf(sokoban).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), mStarted.getComponent().getClassName());
        return Robolectric.buildActivity(type, new Intent(mStarted)).setup().get();
    }

    /** Hands the child's result back to the game, as Android does when the child finishes. */
    void result(Activity child) {
        shadowOf(sokoban).receiveResult(mStarted, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        draw();
    }
}
