/*
 * Robolectric tests that drive GameActivity through its two touch sticks, its pause button and its
 * end-of-game dialogs, and check scoring, the clock, movement, shooting, enemy spawns and the
 * high-score flow. startGame opens the game from the menu's start button and leaves it paused, so
 * each test can place the soldier and enemies before it clicks pause again to resume. Time passes
 * in one of two ways: playUntil steps the main looper one task at a time, which runs frames, and
 * idleFor moves the looper clock, which also fires delayed tasks such as spawns. die and answer
 * work as a pair: die forces a collision and waits for a new dialog, and answer clicks a button
 * and waits for that dialog to close.
 */
package ru.galrazo.za_in_army;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    Activity main;
    IntentForResult started;
    ActivityController<GameActivity> controller;
    GameActivity game;

    /** Starts the game from the menu, on pause until the test has set its scene. */
    @Before
    public void startGame() throws Exception {
        // Start.launch opens the menu the way a launcher does, so the menu's music is already
        // playing when the game starts.
        main = Start.launch().setup().get();
        main.findViewById(R.id.startgamebtn).performClick();
        // The game is started for a result, and the intent is kept so that a test can pass the
        // game's result back to the menu.
        started = shadowOf(main).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(GameActivity.class, started.intent).create().start().resume();
        game = controller.get();
        // Pause is pressed before the activity is made visible and focused, so no frame moves the
        // scene before the test arranges it.
        game.btnPause.performClick();
        controller.visible().windowFocusChanged(true);
    }

    /** Runs the main looper task by task: the game loop posts itself again for every frame. */
    void playUntil(BooleanSupplier done) {
        // The cap of 20000 tasks keeps a test from hanging when the condition never holds; the
        // assertion below then fails instead.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++)
            shadowOf(getMainLooper()).runOneTask();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Unlike runOneTask, this moves the looper clock forward and runs every task that falls due,
     * including delayed ones.
     */
    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger on a stick, where the knob's corner is to go to (x, y). */
    static void touch(View stick, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the half-size offset turns the
        // wanted knob corner into a finger point at the knob's centre.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x + stick.getWidth() / 2, y + stick.getHeight() / 2, 0));
    }

    void fireUp() {
        // Pushes the fire stick 100 straight up from rest, which the fire test shows turns the
        // soldier to rotation 0 and shoots upward.
        touch(game.joyrotate, MotionEvent.ACTION_MOVE, game.jrx, game.jry - 100);
    }

    /** Robolectric's display is 320 by 470. */
    static boolean offScreen(View v) {
        // A view counts only when it lies wholly past an edge: a 40-wide view at x = -50 ends at
        // -10, which is <= 0, so it is off screen.
        return v.getX() + v.getMeasuredWidth() <= 0 || v.getX() >= 320
                || v.getY() + v.getMeasuredHeight() <= 0 || v.getY() >= 470;
    }

    /** Sets the score, puts the next enemy beside the soldier and plays until the dialog. */
    AlertDialog die(float score) {
        // The dialog shown before is remembered so the wait below ends on a new dialog, not on one
        // already recorded.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // enemies[0] exists only after the first spawn.
        playUntil(() -> game.currentEnemies > 0);
        game.score = score;
        // Five pixels to the right of the soldier lies inside the range the collision test accepts
        // (an offset of 19 collides, 20 does not).
        game.enemies[0].setX(game.soldier.getX() + 5);
        game.enemies[0].setY(game.soldier.getY());
        // The pause button toggles, so it is clicked only when the game is paused; clicking it on
        // a running game would pause it.
        if (game.isPause)
            game.btnPause.performClick();
        playUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Waiting for the dialog to close lets the game react to the button before the caller
        // checks anything.
        playUntil(() -> !dialog.isShowing());
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void clockAndScoreRunAndStopWhilePaused() {
        game.btnPause.performClick();
        // Moving the system clock 65 s on makes the timer read 01:0x at the next frame.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        playUntil(() -> game.score > 2);
        String time = game.tvTimer.getText().toString();
        assertTrue(time, time.startsWith("01:0"));
        // The label shows the whole part of the score: a score just above 2 reads "Score: 2".
        assertEquals("Score: 2", game.tvscore.getText().toString());

        game.btnPause.performClick();
        assertEquals(View.VISIBLE, game.tvpause.getVisibility());
        float score = game.score, x = game.soldier.getX();
        // While paused, 30 s of clock time, 100 looper tasks and a push on the move stick must
        // change neither the score, the soldier nor the timer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        for (int i = 0; i < 100; i++)
            shadowOf(getMainLooper()).runOneTask();
        touch(game.joymove, MotionEvent.ACTION_MOVE, game.jmx + 100, game.jmy);
        assertEquals(score, game.score, 0);
        assertEquals(x, game.soldier.getX(), 0);
        assertEquals(time, game.tvTimer.getText().toString());

        game.btnPause.performClick();
        assertEquals(View.INVISIBLE, game.tvpause.getVisibility());
        playUntil(() -> game.score > score);
        // The timer still shows the same time after resuming, so the 30 s spent paused are not
        // counted.
        assertEquals(time, game.tvTimer.getText().toString());
    }

    @Test
    public void moveStickMovesSoldierOnScreenAndTurnsEnemies() {
        // 3100 ms passes the first spawn at 3 s, so enemies[0] is in play.
        idleFor(3100);
        ImageView enemy = game.enemies[0];
        game.btnPause.performClick();
        float x = game.soldier.getX(), y = game.soldier.getY();
        touch(game.joymove, MotionEvent.ACTION_MOVE, game.jmx, game.jmy);    // at rest: he stays
        touch(game.joymove, MotionEvent.ACTION_MOVE, game.jmx + 100, game.jmy);
        assertEquals(game.jmx + 70, game.joymove.getX(), 1);    // cut to the stick's radius
        // One move event shifts the soldier by 3 px toward the push; a purely horizontal push
        // leaves y unchanged.
        assertEquals(x + 3, game.soldier.getX(), 0.01f);
        assertEquals(y, game.soldier.getY(), 0.01f);
        // Each enemy's rotation is the atan2 angle in degrees of the line from it to the soldier,
        // updated as the soldier moves.
        double face = Math.toDegrees(Math.atan2(game.soldier.getY() - enemy.getY(),
                game.soldier.getX() - enemy.getX()));
        assertEquals(face, enemy.getRotation(), 0.01);
        // 150 diagonal steps of 3 px would carry him far past the corner; instead he stops at the
        // display size minus his own size.
        for (int i = 0; i < 150; i++)
            touch(game.joymove, MotionEvent.ACTION_MOVE, game.jmx + 100, game.jmy + 100);
        assertEquals(320 - game.soldier.getWidth(), game.soldier.getX(), 0);
        assertEquals(470 - game.soldier.getHeight(), game.soldier.getY(), 0);
        touch(game.joymove, MotionEvent.ACTION_UP, 0, 0);
        // Releasing the stick puts the knob back at its rest point.
        assertEquals(game.jmx, game.joymove.getX(), 0);
        assertEquals(game.jmy, game.joymove.getY(), 0);
    }

    @Test
    public void fireStickShootsFromSoldierOnePerReload() {
        game.btnPause.performClick();
        fireUp();
        assertEquals(0f, game.soldier.getRotation(), 0.5f);
        // currentBullet counts the slots used so far, so it is 1 after the first shot.
        assertEquals(1, game.currentBullet);
        bullet shot = game.bullets[0];
        assertFalse(shot.isNull());
        // A shot starts 20 px right of and below the soldier's corner.
        assertEquals(game.soldier.getX() + 20, shot.iv.getX(), 0);
        assertEquals(game.soldier.getY() + 20, shot.iv.getY(), 0);
        assertTrue(game.gun.isPlaying());
        fireUp();                                    // still reloading
        assertEquals(1, game.currentBullet);
        // A bullet flies upward until it is past the top, then is marked null.
        playUntil(() -> shot.isNull());
        assertTrue(shot.iv.getY() < 0);
        playUntil(() -> !game.isReload);
        fireUp();
        assertEquals(2, game.currentBullet);
        // Releasing the fire stick puts the knob back at rest and stops the gun sound.
        touch(game.joyrotate, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(game.jrx, game.joyrotate.getX(), 0);
        assertEquals(game.jry, game.joyrotate.getY(), 0);
        assertFalse(game.gun.isPlaying());
        playUntil(() -> !game.isReload);
        // With the stick at rest nothing fires, so no reload starts.
        touch(game.joyrotate, MotionEvent.ACTION_MOVE, game.jrx, game.jry);  // at rest: no shot
        assertFalse(game.isReload);
    }

    @Test
    public void thirtyBulletsAtMostAndSpentOnesAreReused() {
        game.btnPause.performClick();
        for (int i = 0; i < 30; i++) {
            // Clearing isReload before each shot skips the reload wait, so all 30 shots fire back
            // to back.
            game.isReload = false;
            fireUp();
        }
        assertEquals(30, game.currentBullet);
        float start = game.bullets[0].iv.getY();
        // Waiting until the last bullet has left its start means all 30 are in flight at once.
        playUntil(() -> game.bullets[29].iv.getY() < start);
        game.isReload = false;
        fireUp();                                    // all 30 fly: none fires
        for (bullet b : game.bullets)
            assertTrue(b.iv.getY() < start);
        // Once bullet 0 is off screen, the next shot reuses its slot from the start position, and
        // the count stays capped at 30.
        playUntil(() -> game.bullets[0].isNull());
        game.isReload = false;
        fireUp();
        assertEquals(30, game.currentBullet);
        assertFalse(game.bullets[0].isNull());
        assertEquals(start, game.bullets[0].iv.getY(), 0);
    }

    @Test
    public void collisionIsTheSecondCornerWithinHalfTheFirstSize() {
        // isCollision(a, b) holds when b's corner lies within half a's size on each axis, either
        // side: an offset of +19/-19 collides and +20 does not.
        View other = new View(game);
        other.setX(game.soldier.getX() + 19);
        other.setY(game.soldier.getY() - 19);
        assertTrue(game.isCollision(game.soldier, other));
        // Order matters: a new View has zero size, so with it first the range is zero.
        assertFalse(game.isCollision(other, game.soldier));
        other.setX(game.soldier.getX() + 20);
        assertFalse(game.isCollision(game.soldier, other));
    }

    @Test
    public void enemiesSpawnOffScreenEveryThreeSecondsUpToTen() {
        idleFor(2900);
        assertEquals(0, game.currentEnemies);
        idleFor(200);
        assertEquals(1, game.currentEnemies);
        assertTrue(offScreen(game.enemies[0]));
        // 60 s is enough for 20 spawns at one per 3 s, but the count stops at 10.
        idleFor(60000);
        assertEquals(10, game.currentEnemies);
    }

    @Test
    public void bulletHitScoresAndSendsTheEnemyBackOffScreen() {
        idleFor(3100);
        ImageView enemy = game.enemies[0];
        // The enemy goes 150 px above the soldier and 10 px right of him, in the line of an upward
        // shot.
        float y = game.soldier.getY() - 150;
        enemy.setX(game.soldier.getX() + 10);
        enemy.setY(y);
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the players made during the hit
        // can be checked afterward.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        game.btnPause.performClick();
        fireUp();
        // A hit disables the enemy until it is sent back.
        playUntil(() -> !enemy.isEnabled());
        assertTrue(enemy.getY() > y);                // it walked at the soldier
        assertTrue(game.bullets[0].isNull());
        assertTrue(game.score > 1);
        game.btnPause.performClick();
        // The enemy comes back about a second after the hit, even while the game is paused, since
        // idleFor runs delayed tasks.
        idleFor(1100);
        assertTrue(enemy.isEnabled());
        assertTrue(offScreen(enemy));
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());  // released once played
    }

    @Test
    public void backStopsTheGameLoopAndTheSpawns() {
        game.btnPause.performClick();
        MenuTest.pressBack(game);
        controller.pause().stop().destroy();
        // The looper drains to idle only if the frame loop stopped posting itself; 4 s of idling
        // then proves no spawn is still scheduled.
        playUntil(() -> shadowOf(getMainLooper()).isIdle());
        idleFor(4000);
        assertEquals(0, game.currentEnemies);
    }

    @Test
    public void deathAsksToPlayAgainAndYesStartsOver() {
        game.btnPause.performClick();
        // A shot is fired first so the restart has a bullet in flight to clear.
        fireUp();
        AlertDialog dialog = die(10);
        assertEquals("You are died.", shadowOf(dialog).getTitle().toString());
        // A score of 10 does not beat the stored table, so the dialog offers only a new game.
        assertEquals("Play again?", message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // After a new game the soldier's corner is at (160, 235), half of the 320 by 470 display.
        assertEquals(160, game.soldier.getX(), 0);
        assertEquals(235, game.soldier.getY(), 0);
        assertTrue(game.bullets[0].isNull());
        assertTrue(offScreen(game.enemies[0]));
        // The score starts again from zero: the first rise stays below 1.
        playUntil(() -> game.score > 0);
        assertTrue(game.score < 1);
        assertEquals("00:00", game.tvTimer.getText().toString());
        playUntil(() -> game.currentEnemies == 1);
    }

    @Test
    public void playingAgainKeepsOneSpawnTimer() {
        for (int i = 0; i < 3; i++)
            answer(die(0), DialogInterface.BUTTON_POSITIVE);
        game.btnPause.performClick();
        // 40 s covers the 30 s that ten spawns take at one per 3 s, and the count must end at
        // exactly 10 after three restarts.
        idleFor(40000);
        assertEquals(10, game.currentEnemies);
    }

    @Test
    public void noEndsTheGameAndTheMusicPlaysOn() {
        // No finishes the game as cancelled; the music belongs to Singleton and outlives the game
        // activity.
        answer(die(0), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        controller.pause().stop().destroy();
        assertTrue(Singleton.getInstance().mp.isPlaying());
    }

    @Test
    public void newHighScoreIsSavedAndTheMenuOpensTheTable() {
        AlertDialog dialog = die(2000);
        // 2000 beats the table, so the dialog asks for a name in an EditText.
        assertEquals("Write your name, hero!", message(dialog));
        ((EditText) shadowOf(dialog).getView()).setText("Hero");
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // After the name is saved, the play-again dialog follows; No ends the game with a result.
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(game.isFinishing());
        // The game's result is handed to the menu, which opens the high-score table in response.
        shadowOf(main).receiveResult(started.intent, shadowOf(game).getResultCode(),
                shadowOf(game).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HighscoresActivity.class.getName(), next.getComponent().getClassName());
        Activity table = Robolectric.buildActivity(HighscoresActivity.class, next).setup().get();
        assertEquals("Hero 2000", HighscoresTest.row(table.findViewById(R.id.lvhighscores), 0));
    }

    @Test
    public void onlyAScoreAboveTheBestFifteenCountsAndNoSavesNothing() {
        AlertDialog dialog = die(100);                // equal to the lowest
        assertEquals("Play again?", message(dialog));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // 101 beats the lowest row, so the name prompt appears; No skips saving and shows the
        // play-again dialog.
        dialog = die(101);
        assertEquals("Write your name, hero!", message(dialog));
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Play again?", message(dialog));
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The table still holds 15 rows and the result is cancelled, since nothing was saved.
        assertEquals(15, DatabaseUtils.queryNumEntries(game.dbh.getReadableDatabase(), "scores"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    }
}
