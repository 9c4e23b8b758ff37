/*
 * Main menu that launches the game, high score and credits screens, toggles the author text, and
 * owns the background music. onCreate creates a looping MediaPlayer and stores it in the
 * Singleton, where the other screens pause and resume it. Before starting another screen of the
 * app, onClick sets isHome to false so onPause keeps the music on; onPause then resets the flag to
 * true, so any other departure pauses it. The game screen can ask, through its result, for the
 * high score screen to open next.
 */
package ru.galrazo.za_in_army;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener {
    Button startGamebtn, highScoresbtn, creditsbtn;
    TextView tvAuthor;
    boolean isHome = true; // Нужно для проверки, нужно ли останавливать музыку
    Singleton singleton = Singleton.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Инициализируем кнопочки и текст со ссылкой
        startGamebtn = findViewById(R.id.startgamebtn);
        highScoresbtn = findViewById(R.id.highscoresbtn);
        creditsbtn = findViewById(R.id.creditsbtn);
        tvAuthor = findViewById(R.id.tvAuthor);
        // Ставим обработчики нажатий
        startGamebtn.setOnClickListener(this);
        highScoresbtn.setOnClickListener(this);
        creditsbtn.setOnClickListener(this);
        tvAuthor.setOnClickListener(this);
        // Разбираемся с музыкой
        singleton.mp = MediaPlayer.create(this, R.raw.mbgmusic);
        // Restarting on completion makes the track loop without end.
        singleton.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
        singleton.mp.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent sgintent, hsintent, cintent;
        switch (id) {
            case R.id.startgamebtn:
                isHome = false;
                sgintent = new Intent(this, GameActivity.class);
                // Request code 1; the returned intent is read in onActivityResult.
                startActivityForResult(sgintent, 1);
                break;
            case R.id.highscoresbtn:
                isHome = false;
                hsintent = new Intent(this, HighscoresActivity.class);
                startActivity(hsintent);
                break;
            case R.id.creditsbtn:
                isHome = false;
                cintent = new Intent(this, CreditsActivity.class);
                startActivity(cintent);
                break;
            case R.id.tvAuthor:
                // When the link text is showing, a tap opens it in a browser with ACTION_VIEW, and
                // isHome stays true so the music pauses as the app leaves.
                if (tvAuthor.getText().equals("http://author.example")) {
                    isHome = true;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://author.example"));
                    startActivity(browserIntent);
                } else {
                    // Any other text starts a cross-fade. The text is swapped when the fade-out
                    // ends, then it fades back in. The menu stays, so Home still pauses the music.
                    isHome = true;
                    tvAuthor.clearAnimation();
                    ObjectAnimator faOut = ObjectAnimator.ofFloat(tvAuthor, "alpha", 1f, 0f);
                    faOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (tvAuthor.getText().equals("(c) ExampleCo 2015"))
                                tvAuthor.setText("http://author.example");
                            else
                                tvAuthor.setText("(c) ExampleCo 2015");
                        }
                    });
                    ObjectAnimator faIn = ObjectAnimator.ofFloat(tvAuthor, "alpha", 0f, 1f);
                    final AnimatorSet set = new AnimatorSet();
                    // The duration set on the AnimatorSet applies to each child, so one fade-out
                    // plus fade-in takes 2000 ms.
                    set.setDuration(1000);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (tvAuthor.getText().equals("http://author.example")) {
                                set.setStartDelay(5000);
                                set.start();
                            }
                        }
                    });
                    set.playSequentially(faOut, faIn);
                    set.start();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The extras are read only on RESULT_OK; a missing "ishs" extra counts as false.
        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra("ishs", false)) {
                // Cleared so that leaving the menu for the high score screen keeps the music
                // playing.
                isHome = false;
                Intent hsintent = new Intent(this, HighscoresActivity.class);
                startActivity(hsintent);
            }
        } else {Log.d("ArmyLogs","RESULT not OK.");}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isHome)
            singleton.mp.pause();
        isHome = true;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the shared player whenever the menu returns from the stopped state, including
        // when the user comes back to the app.
        singleton.mp.start();
    }
    @Override
    public void onBackPressed() {
        // Back does not finish the menu; the task is moved behind other apps, and isHome is true
        // so onPause pauses the music.
        isHome = true;
        moveTaskToBack(true);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // The back key goes through onBackPressed, so it sends the task to the background as
            // well.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
