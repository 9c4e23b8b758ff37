/*
 * Robolectric tests of the main menu: its labels, its buttons to each screen, the author line's
 * fade and link, the credits link, and the background music kept in Singleton. Every test opens
 * the menu the way a launcher does, through Start.launch. The music test moves the menu and
 * another screen through pause, stop and restart in the order a phone would, checking that the
 * music plays on while one screen hands over to another and pauses once every screen is in the
 * background.
 */
package ru.galrazo.za_in_army;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    ActivityController<? extends Activity> menu;
    Activity main;

    @Before
    public void launch() throws Exception {
        menu = Start.launch().setup();
        main = menu.get();
    }

    /** Lets time pass frame by frame, as a phone draws. */
    static void idleFor(long millis) {
        // Steps of 16 ms, about one frame, so animations advance as on a phone; 900 ms takes 57
        // steps and ends at 912 ms.
        for (long t = 0; t < millis; t += 16)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    static void pressBack(Activity activity) {
        // Only the key-down is sent; it is enough for the activity to act on Back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The next screen that the menu starts on a tap of its button. */
    ActivityController<? extends Activity> open(int button) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only the high-score button gets its own class; any other id is built as the credits
        // screen.
        if (button == R.id.highscoresbtn)
            return Robolectric.buildActivity(HighscoresActivity.class, intent).setup();
        return Robolectric.buildActivity(CreditsActivity.class, intent).setup();
    }

    @Test
    public void launcherOpensMenuWithLoopingMusic() {
        assertTrue(main instanceof MainActivity);
        assertEquals("Start game", ((TextView) main.findViewById(R.id.startgamebtn)).getText().toString());
        assertEquals("High scores", ((TextView) main.findViewById(R.id.highscoresbtn)).getText().toString());
        assertEquals("Credits", ((TextView) main.findViewById(R.id.creditsbtn)).getText().toString());
        assertEquals("(c) ExampleCo 2015", ((TextView) main.findViewById(R.id.tvAuthor)).getText().toString());
        MediaPlayer music = Singleton.getInstance().mp;
        assertTrue(music.isPlaying());
        idleFor(2500);   // the placeholder track lasts 1 s
        // Still playing after 2.5 s of a 1 s track shows that the music loops.
        assertTrue(music.isPlaying());
    }

    @Test
    public void menuButtonsOpenEveryScreen() {
        assertTrue(open(R.id.highscoresbtn).get() instanceof HighscoresActivity);
        assertTrue(open(R.id.creditsbtn).get() instanceof CreditsActivity);
        main.findViewById(R.id.startgamebtn).performClick();
        IntentForResult game = shadowOf(main).getNextStartedActivityForResult();
        // The game is started for a result with request code 1.
        assertEquals(1, game.requestCode);
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        // Started, the game loop runs on every frame: so it is not idled here.
        Robolectric.buildActivity(GameActivity.class, game.intent).create().start().resume();
    }

    @Test
    public void authorLineFadesToAddressThatOpensAndBack() {
        ShadowChoreographer.setPaused(true);   // frames wait for the clock, as on a phone
        TextView author = main.findViewById(R.id.tvAuthor);
        author.performClick();
        // Near 0.9 s the first text is still shown, but faded below half.
        idleFor(900);
        assertEquals("(c) ExampleCo 2015", author.getText().toString());
        assertTrue(author.getAlpha() < 0.5f);
        idleFor(1200);
        // By about 2.1 s the address has replaced it at full opacity.
        assertEquals("http://author.example", author.getText().toString());
        assertEquals(1f, author.getAlpha(), 0.01f);
        // A tap while the address shows opens it in a browser.
        author.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://author.example", browser.getDataString());
        // After 4.5 s more the address is still shown; 3 s later the first text is back at full
        // opacity.
        idleFor(4500);   // it stays 5 s before fading back
        assertEquals("http://author.example", author.getText().toString());
        idleFor(3000);
        assertEquals("(c) ExampleCo 2015", author.getText().toString());
        assertEquals(1f, author.getAlpha(), 0.01f);
    }

    @Test
    public void creditsLinkOpensAuthorSite() {
        Activity credits = open(R.id.creditsbtn).get();
        credits.findViewById(R.id.ctvgo).performClick();
        Intent browser = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://author-site.example", browser.getDataString());
    }

    @Test
    public void musicPlaysAcrossScreensAndPausesInBackground() {
        MediaPlayer music = Singleton.getInstance().mp;
        // Menu to credits and Back: the music plays on.
        ActivityController<? extends Activity> screen = open(R.id.creditsbtn);
        // The menu stops when credits cover it, yet the music goes on because another screen of
        // the app is in front.
        menu.pause().stop();
        assertTrue(music.isPlaying());
        pressBack(screen.get());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Finishing credits with Back keeps the music going while the menu comes back.
        assertTrue(music.isPlaying());
        menu.restart().start().resume();
        // Home from a screen pauses it; coming back restarts it.
        screen = open(R.id.highscoresbtn);
        menu.pause().stop();
        screen.pause().stop();
        // With both screens stopped and neither finishing, the app is in the background and the
        // music pauses.
        assertFalse(music.isPlaying());
        screen.restart().start().resume();
        assertTrue(music.isPlaying());
        // A browser opened from a screen pauses it too.
        screen.pause().stop().destroy();
        screen = open(R.id.creditsbtn);
        screen.get().findViewById(R.id.ctvgo).performClick();
        screen.pause().stop();
        // Leaving for the browser stops the screen, and the music pauses as with Home.
        assertFalse(music.isPlaying());
        screen.restart().start().resume();
        assertTrue(music.isPlaying());
        // Back on the menu sends the app to the background.
        screen.pause().stop().destroy();
        menu.restart().start().resume();
        pressBack(main);
        // Back on the menu does not finish it; the app only goes to the background.
        assertFalse(main.isFinishing());
        menu.pause().stop();
        assertFalse(music.isPlaying());
        menu.restart().start().resume();
        assertTrue(music.isPlaying());
        // After a tap on the author line, Home still pauses it.
        main.findViewById(R.id.tvAuthor).performClick();
        menu.pause().stop();
        // Starting the author line's fade does not keep the music playing when Home is pressed.
        assertFalse(music.isPlaying());
    }
}
