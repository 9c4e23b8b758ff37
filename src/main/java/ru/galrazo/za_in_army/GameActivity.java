package ru.galrazo.za_in_army;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class GameActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
    final String TAG = "ArmyLogs";
    bullet[] bullets;
    boolean isHighScore;
    MediaPlayer gun;
    ImageView soldier, joymove, joyrotate;
    int jmx, jmy, jrx, jry;
    TextView tvscore, tvTimer, tvpause;
    Button btnPause;
    Singleton singleton = Singleton.getInstance();
    DBHelper dbh;
    boolean isHome = true;
    RelativeLayout rlgv;
    boolean isPause;
    ImageView[] enemies;
    CountDownTimer enemyTimer;   // The one running enemy spawn timer.

    final int maxJoyMove = 70;                                      // Максимальный радиус джойстика
    final float soldierSpeed = 3f;                                  // Скорость перемещения солдата
    float score = 0;                                                // Текущий счет
    private long startTime = 0;  // момент запуска таймера (uptimeMillis)
    private Handler myHandler = new Handler(); // Объект, позволяющий рабоатать с потоками (Threads, Runnables)
    long timeInMillies = 0;// количество прошедшего времени с момента нажатия старта таймера. Чтобы продолжить с прошедшего
    long timeSwap = 0;   // время, накопленное до паузы
    long finalTime = 0;  // общее прошедшее время с учетом пауз
    final int maxEnemies = 10;   // определяет макс количество врагов
    int currentEnemies = 0;      // Текущее количество врагов. Отсчет с нуля
    int timeCreateEnemy = 3;//Время, через которое создается очередной враг.
    int enemySpeed = 1;//Скорость перемещения врагов по уровню.
    int maxBullets = 30;//Макс.колич.пуль в обойме.
    int currentBullet = 0;//Текущий индекс пули.
    boolean isReload = false;//Происходит перезарядка или нет.
    int milliSecondsToReload = 10; // Количество тиков таймера до окончания перезарядки
    long lastMilliSecond = 0; // Последнее значение timeInMillies. Сравнивается с timeInMillies в updateTimerMethod. Если изменилось, тогда и timerReload увеличиваем
    int timerReload = 0;//Таймер перезарядки.
    float timeScore = 0.03f;//Сколько очков добавляется за обновление таймера.

    private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            // Elapsed time is the time before the last pause (timeSwap) plus the time since the
            // last start or resume. Example: 5000 ms before a pause and 2000 ms since resuming
            // show 00:07.
            timeInMillies = SystemClock.uptimeMillis() - startTime; // находим прошедшее время с момента запуска таймера
            finalTime = timeSwap + timeInMillies; // находим общее время отсчета таймера с учетом пауз
            int seconds = (int) (finalTime / 1000);// находим колтчесвто прошедших секунд
            int minutes = seconds / 60;   // находим количество прошедших минут
            seconds = seconds % 60;   // оставшиеся секунды
            // Minutes wrap at 60, so 61 minutes is shown as 01:xx.
            minutes = minutes % 60; // оставшиеся минуты
            tvTimer.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds)); // выводим минуты и секунды
            // Points are added per run, and the run re-posts itself with no delay. The time score
            // therefore depends on how often the handler runs: 100 runs add 3 points.
            score += timeScore;
            tvscore.setText("Score: " + (int)score);

            if (isReload) {
                // Reload counts only the timer runs where the uptime has moved on since the last
                // run, so repeated runs within the same millisecond add nothing.
                if (lastMilliSecond != timeInMillies) {
                    timerReload++;
                }
                // Если таймер большего значения, чем количество милсекунд, то перезарядка закончена
                if (timerReload > milliSecondsToReload) {
                    isReload = false;
                    timerReload = 0;
                    lastMilliSecond = 0;
                }
                lastMilliSecond = timeInMillies;
            }

            DisplayMetrics dm = new DisplayMetrics(); // Получаем размеры экрана.
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Only slots below currentBullet have been created. Slots at or above it are still
            // null.
            for (int i=0; i<currentBullet; i++) {
                bullets[i].updatePos(new Rect(0,0,width,height));
            }

            boolean isDead = false;     //Мертв игрок или нет.

            for (int i=0; i<currentEnemies; i++) {      //Анализ перемещения врагов и их убийство.
                final ImageView enemy = enemies[i];
                // A disabled enemy is still playing its death animation. It neither moves nor
                // collides until setEnemyPosition enables it again in onAnimationEnd.
                if(!enemy.isEnabled()){
                    //Если враг отключен, то мы его не видим.
                    continue;
                }
                boolean enemyDead = false;      //По мнению цикла враг не мертв.
                for (int j=0; j<currentBullet; j++) {
                    //Если пуля уже отработала, или ее не существует, то переходим к следующей.
                    if(bullets[j].isNull()){
                        continue;
                    }
                    //Иначе ищем с этой пулей врага для убийства.
                    ImageView bullet = bullets[j].iv;
                    if(isCollision(enemy,bullet)){
                        //Попадание - уничтожаем врага и пулю.
                        //Задаем счет.
                        score += enemy.getWidth() * enemy.getHeight() /
                                (soldier.getHeight() *  soldier.getWidth()) ;
                        tvscore.setText("Score: " + (int)score);
                        //Отключаем его.
                        enemy.setEnabled(false);
                       //Убираем его через анимацию.
                        // The pivot is the enemy's centre, counted from its own left and top.
                        float px = enemy.getWidth() / 2;
                        float py = enemy.getHeight() / 2;
                        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, px, py);
                        RotateAnimation rotate = new RotateAnimation(0, 360, px, py);
                        AnimationSet set = new AnimationSet(true);
                        set.addAnimation(scale);
                        set.addAnimation(rotate);
                        set.setDuration(300);
                        // The loop index is copied into a final local because the listener runs
                        // after the loop has finished.
                        final int finalI = i;
                        set.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                                //Проигрываем звук смерти.
                                MediaPlayer deadmp = MediaPlayer.create(GameActivity.this, R.raw.enemydead);
                                // Each kill gets its own player, released once the sound has played.
                                deadmp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                deadmp.start();
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            // The same view is reused: it is moved off-screen, enabled again and
                            // re-aimed, so a killed enemy respawns.
                            public void onAnimationEnd(Animation animation) {
                                //Задаем ему новые координаты.
                                setEnemyPosition(finalI);
                                //И меняем угол передвижения.
                                changeEnemyAngleToSoldier(finalI);
                            }
                        });
                        //Задаем анимацию.
                        enemy.setAnimation(set);
                        //Убираем пулю.
                        bullets[j].setNull(true);
                        //Убили врага.
                        enemyDead = true;
                        // A hit ends the bullet scan for this enemy, and the enemy is not moved on
                        // this run.
                        break;
                    }
                    else{
                        //Враг остался жив.
                        enemyDead = false;
                    }
                }

                //No collision.
                if(!enemyDead){
                    //Изменяем позицию врага.
                    //Направляем его в сторону солдата.
                    //Вычисляем нормированный вектор.
                    float dx = enemy.getX() - soldier.getX();
                    float dy = enemy.getY() - soldier.getY();
                    float len = FloatMath.sqrt(dx*dx + dy*dy);
                    dx = dx / len;
                    dy = dy / len;
                    dx *= enemySpeed;
                    dy *= enemySpeed;
                    float nx = enemy.getX() - dx;
                    float ny = enemy.getY() - dy;
                    enemy.setX(nx);
                    enemy.setY(ny);
                    //Если враг столкнулся с игроком,
                    //то он погиб.
                    if(isCollision(soldier,enemy)){
                        isDead = true;
                        // Leaving the loop here also skips the re-post at the end of run(). The
                        // game loop stops until the play-again dialog posts it again.
                        break;
                    }
                }
            }
            //Проигрыш, возможно это новый рекорд.
            if(isDead){
                // Kept final because the high-score dialog inserts through this same database
                // after run() has returned.
                final SQLiteDatabase db = dbh.getWritableDatabase();
                // Reads at most the 15 best scores. The result counts as a high score if it
                // strictly beats any of them, which in effect means beating the lowest one
                // returned. Equal scores do not count.
                Cursor c = db.query("scores", null, null, null, null, null, "score DESC", "15");
                isHighScore = false;                                        // Предполагаем, что новый рекорд не установлен.
                if (c != null) {
                    if (c.moveToFirst()) {                                  // Проходимся по рекордам
                        do {
                            int scoreIndex = c.getColumnIndex("score");         // Получаем индекс столбца счета
                            // Если текущий счет больше сохраненного
                            if ((int) score > c.getInt(scoreIndex)) {
                                Log.d(TAG, "New high score");
                                isHighScore = true;                                     // Высвечиваем, что новый рекорд у нас есть
                            }
                        } while (c.moveToNext());                               // Смещаем курсор к следующей строке
                    }
                    c.close();
                } else
                    Log.d(TAG, "Cursor is null");
                // Built before the high-score dialog because every button and the cancel action of
                // that dialog end by showing this one.
                AlertDialog.Builder playAgain = new AlertDialog.Builder(GameActivity.this)
                        .setTitle("You are died.")
                        .setMessage("Play again?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Играем снова, пересоздаем все значения переменных, очищаем все объекты.
                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                int width = dm.widthPixels;
                                int height = dm.heightPixels;
                                //Передвигаем игрока в центр.
                                soldier.setX(width / 2);
                                soldier.setY(height / 2);
                                //Уничтожаем все пули.
                                for(int i=0;i<currentBullet;i++){
                                    bullets[i].setNull(true);
                                }
                                //Перемещаем всех врагов за пределы экрана.
                                for(int i=0;i<currentEnemies;i++){
                                    setEnemyPosition(i);
                                }
                                //Все враги неактивны.
                                currentEnemies = 0;
                                //Запускаем таймер создания врагов.
                                enemyTimer.cancel();
                                enemyTimer = new CountDownTimer(timeCreateEnemy * 1000,1000) {
                                    public void onTick(long millisUntilFinished) { }

                                    public void onFinish() {
                                        //Вначале проверяем, если массив объектов врагов
                                        //пуст, то тогда создаем для него изображение.
                                        if(enemies[currentEnemies] == null){
                                            createEnemy(currentEnemies);
                                        }
                                        //Задаем случайную позицию вне поля зрения игрока.
                                        setEnemyPosition(currentEnemies);
                                        //Задаем новый угол для изображения, в зависимости от
                                        //текущей позиции с солдатом.
                                        changeEnemyAngleToSoldier(currentEnemies);
                                        //Увеличиваем счетчик.
                                        currentEnemies++;
                                        if(currentEnemies < maxEnemies){
                                            //Запускаем таймер дальше.
                                            start();
                                        }
                                    }
                                }.start();
                                //Сбрасываем время и счет, снимаем паузу
                                score = 0;
                                tvscore.setText("Score: "+score);
                                // обновляем таймер
                                timeInMillies = 0;
                                timeSwap = 0;
                                finalTime = 0;
                                // The timer is reset the same way as in onCreate, and the loop is
                                // posted again because it stopped at death.
                                startTime = SystemClock.uptimeMillis();
                                myHandler.postDelayed(updateTimerMethod, 0);
                                isPause = false;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Заканчиваем игру.
                                if (isHighScore) {
                                    Intent resIntent = new Intent();
                                    resIntent.putExtra("ishs", isHighScore);
                                    setResult(RESULT_OK, resIntent);
                                }
                                // Clearing isHome before finishing keeps onPause from pausing the
                                // shared music when leaving to the previous screen.
                                isHome = false;
                                GameActivity.this.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling also ends the game, but without setting any result.
                                isHome = false;
                                GameActivity.this.finish();
                            }
                        });
                // Если у нас новый высший рекорд, то создаем окно ввода имени, иначе обычное уведомление
                if (isHighScore) {
                    MediaPlayer.create(GameActivity.this, R.raw.win).start();

                    EditText input = new EditText(GameActivity.this);
                    AlertDialog.Builder highScore = new AlertDialog.Builder(GameActivity.this)
                            .setTitle("Excellent! New high score.")
                            .setMessage("Write your name, hero!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Получаем имя из окна и прибавляем к таблице, потом открываем предыдущее окно
                                    Editable name = input.getText();
                                    ContentValues cv = new ContentValues();
                                    cv.put("name", name.toString());
                                    cv.put("score", (int) score);
                                    // Every saved score adds a row. The table grows without limit,
                                    // and only the query limit keeps the comparison to the best
                                    // 15.
                                    db.insert("scores", null, cv);
                                    playAgain.show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    isHighScore = false;                // Просто закрываем все и не записываем имя в таблицу
                                    playAgain.show();
                                }
                            }).setView(input).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    playAgain.show();
                                }
                            });
                    highScore.show();
                }
                else{
                    MediaPlayer.create(GameActivity.this, R.raw.lose).start();
                    playAgain.show();
                }
            }
            else{
                // повторяем обновление сразу же
                myHandler.postDelayed(this, 0);
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);

        gun = MediaPlayer.create(this, R.raw.gun);

        dbh =new DBHelper(this);

        soldier = findViewById(R.id.soldier);
        joymove = findViewById(R.id.joymove);
        joyrotate = findViewById(R.id.joyrotate);

        tvscore = findViewById(R.id.tvscore);
        tvTimer = findViewById(R.id.tvtimer);
        tvpause = findViewById(R.id.tvpause);

        btnPause = findViewById(R.id.btnpause);

        joymove.setOnTouchListener(this);
        joyrotate.setOnTouchListener(this);

        btnPause.setOnClickListener(this);

        rlgv = findViewById(R.id.rlgv);

        // Slots are filled lazily by createBullet, up to maxBullets.
        bullets = new bullet[maxBullets];

        // начинаем отчет времени для таймера
        startTime = SystemClock.uptimeMillis();
        // говорим через сколько милсекунд нужно проверять потоки в Threads (через 0 мс, проверять непрерывнно)
        myHandler.postDelayed(updateTimerMethod, 0);
        isPause = false;

        //Начальное значение макс количество врагов.
        enemies = new ImageView[maxEnemies];

        //Запускаем таймер спавна врагов.
        enemyTimer = new CountDownTimer(timeCreateEnemy * 1000,1000) {
            public void onTick(long millisUntilFinished) { }

            public void onFinish() {
                //Создаем изображение для нового врага.
                createEnemy(currentEnemies);
                //Задаем случайную позицию вне поля зрения игрока.
                setEnemyPosition(currentEnemies);
                //Задаем новый угол для изображения, в зависимости от
                //текущей позиции с солдатом.
                changeEnemyAngleToSoldier(currentEnemies);
                //Увеличиваем счетчик.
                currentEnemies++;
                if(currentEnemies < maxEnemies){
                    //Запускаем таймер дальше.
                    start();
                }
            }
        }.start();
    }//End onCreate





    //Две формы пересеклись друг с другом(столкнулись).
    public boolean isCollision(View first, View second){
        // Tests only whether the second view's top-left corner lies strictly within half the first
        // view's width and height of the first view's top-left corner. It is not a full rectangle
        // overlap and is not symmetric, so argument order matters. Example: first at (100,100)
        // sized 40x40 accepts a second view whose x and y both lie in (80,120).
        float ux = first.getX();
        float uy = first.getY();
        int halfWidth = first.getWidth() / 2;
        int halfHeight = first.getHeight() / 2;

        float vx = second.getX();
        float vy = second.getY();

        if(vx > ux - halfWidth && vx < ux + halfWidth){
            if (vy > uy - halfHeight && vy < uy + halfHeight){
                return true;
            }
        }
        return false;
    }

    //Создать пулю.
    public void createBullet(int index){
        // Each new bullet view is added on top, so the soldier and the controls are brought
        // forward again.
        bullets[index] = new bullet(this);
        rlgv.addView(bullets[index].iv);
        soldier.bringToFront();
        interfaceToFront();
    }

    //Создать нового врага.
    public void createEnemy(int index){
        enemies[index] = new ImageView(this);
        enemies[index].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        enemies[index].setImageDrawable(getResources().getDrawable(R.drawable.enemy));
        // The new enemy is added above the controls, so interfaceToFront restores their order.
        rlgv.addView(enemies[index]);
        interfaceToFront();
    }

    //Кладем интерфейс на первый план.
    public void interfaceToFront(){
        joymove.bringToFront();
        joyrotate.bringToFront();
        tvscore.bringToFront();
        tvTimer.bringToFront();
        tvpause.bringToFront();
    }

    //Изменить угол напарвления врага в сторону солдата.
    public void changeEnemyAngleToSoldier(int index){
        //Повернуть изображение врага в сторону игрока.
        float rotAngle = (float) Math.atan2(
                soldier.getY() - enemies[index].getY(),
                soldier.getX() - enemies[index].getX());
        //Radians to degress.
        rotAngle = (float) Math.toDegrees(rotAngle);
        enemies[index].setRotation(rotAngle);
    }

    //Задать место враг вне обзора со случайной позицией.
    public void setEnemyPosition(int eindex){
        enemies[eindex].setEnabled(true);
        // Measuring before layout gives the view's size, so the top and left spawn points place
        // the enemy fully off-screen. Example: a measured height of 50 gives y = -50.
        enemies[eindex].measure(0,0);
        //Вычисляем случайную координату вне пределов экрана на одной из сторон.
        Point pnt = new Point();
        // Side of the screen to spawn on: 0 top, 1 right, 2 bottom, 3 left.
        int side = new Random().nextInt(4);       //Случайному числу от 0 до 3.
        DisplayMetrics dm = new DisplayMetrics();           //Сайз экрана.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        switch(side){
            case 0:
                pnt.x =  new Random().nextInt(width);
                pnt.y = -enemies[eindex].getMeasuredHeight();
                break;
            case 1:
                pnt.x = width;
                pnt.y =  new Random().nextInt(height);
                break;
            case 2:
                pnt.x = new Random().nextInt(width);
                pnt.y = height;
                break;
            case 3:
                pnt.x = -enemies[eindex].getMeasuredWidth();
                pnt.y = new Random().nextInt(height);
                break;
        }

        enemies[eindex].setX(pnt.x);
        enemies[eindex].setY(pnt.y);
    }

    //Событие, которое происходит тогда, когда активность гарантированно готова.
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Rest positions of both joysticks are read once layout has placed them. onTouch uses them
        // as stick centres and snaps the sticks back to them on release.
        jmx = (int) joymove.getX();
        jmy = (int) joymove.getY();

        jrx = (int) joyrotate.getX();
        jry = (int) joyrotate.getY();

        Log.d(TAG,"Start values of joysticks: Move("+jmx+","+jmy+"); Rotate("+jrx+","+jry+").");
    }

    public void onClick(View v) {
        //Добавляем переменную паузы, не будет игра по таймеру, очки не идут клавиша с паузой.
        if (!isPause) {
            // Приостанавливаем таймер и высвечиваем лейбл паузы
            tvpause.setVisibility(View.VISIBLE);
            // Записыать текущее время (продолжительность)
            timeSwap += timeInMillies;
            //Убираем наши повторяющиеся события, иначе Thread тоже продолжает резать очки
            myHandler.removeCallbacks(updateTimerMethod);// обновление прекратить
        }
        else {
            // Убираем лейбл паузы и начитаем отсчет заново
            tvpause.setVisibility(View.INVISIBLE);
            // Restarting from now makes timeInMillies count only the time since resuming.
            startTime = SystemClock.uptimeMillis();
            myHandler.postDelayed(updateTimerMethod, 0);
        }
        isPause = !isPause;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // While paused, touches are not consumed and nothing moves.
        if(isPause){
            //Если пауза стоит, то ничего не работает.
            return false;
        }

        int id = v.getId();

        if (id == R.id.joymove || id == R.id.joyrotate) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Raw screen coordinates, offset by half the view's size, so the knob is centred
                // under the finger.
                int newy = (int) (event.getRawY() - v.getHeight() / 2);
                int newx = (int) (event.getRawX() - v.getWidth() / 2);


                //Ситуации:
                //4. x, y; 1. x,-y; 2. -x,-y; 3. -x,y.

                int tx = 0, ty = 0;
                switch(id){
                    case R.id.joymove:
                        tx = jmx;
                        ty = jmy;
                        break;
                    case R.id.joyrotate:
                        tx = jrx;
                        ty = jry;
                        break;
                }

                float dx = newx - tx;
                float dy = newy - ty;

                // A zero component is replaced by 0.1 so dy / dx never divides by zero and the
                // sign tests below always choose a quadrant.
                if(dx == 0){
                    dx = 0.1f;
                }

                if(dy == 0){
                    dy = 0.1f;
                }

                // The angle is taken from absolute values, so it lies between 0 and 90 degrees.
                // Each branch below supplies the signs.
                float angle = (float) Math.atan(Math.abs(dy / dx));

                //Если нужно, приводим к краю окружности джойстика.
                if(FloatMath.sqrt(dx*dx + dy*dy) > maxJoyMove) {
                    if (dx>0 && dy>0){
                        //Четверть 4.
                        newx = (int) (tx + maxJoyMove * FloatMath.cos(angle));
                        newy = (int) (ty + maxJoyMove * FloatMath.sin(angle));
                    }
                    else if(dx>0 && dy<0){
                        //Четверть 1.
                        newx = (int) (tx + maxJoyMove * FloatMath.cos(angle));
                        newy = (int) (ty - maxJoyMove * FloatMath.sin(angle));
                    }
                    else if(dx<0 && dy<0){
                        //Четверть 2.
                        newx = (int) (tx - maxJoyMove * FloatMath.cos(angle));
                        newy = (int) (ty - maxJoyMove * FloatMath.sin(angle));
                    }
                    else if(dx<0 && dy>0){
                        //Четверть 3.
                        newx = (int) (tx - maxJoyMove * FloatMath.cos(angle));
                        newy = (int) (ty + maxJoyMove * FloatMath.sin(angle));
                    }
                }

                v.setY(newy);
                v.setX(newx);

                switch(id){
                    case R.id.joymove:
                        //Перемещаем солдата.
                        //Вычисляем нормированный вектор.
                        dx = jmx - v.getX();
                        dy = jmy - v.getY();
                        float len = FloatMath.sqrt(dx*dx + dy*dy);
                        // A knob at its rest place gives no direction: the soldier stays.
                        if(len == 0){
                            break;
                        }
                        dx = dx / len;
                        dy = dy / len;
                        dx *= soldierSpeed;
                        dy *= soldierSpeed;
                        float nx = soldier.getX() - dx;
                        float ny = soldier.getY() - dy;

                        //Не выходим за пределы экрана.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;

                        // Clamps the soldier so that all of it stays on screen.
                        nx = Math.max(0, nx);
                        nx = Math.min(width - soldier.getWidth(), nx);
                        ny = Math.max(0, ny);
                        ny = Math.min(height - soldier.getHeight(), ny);

                        soldier.setX(nx);
                        soldier.setY(ny);

                        // Every existing enemy is turned to face the soldier's new position.
                        for (int i=0; i<currentEnemies; i++) {
                            changeEnemyAngleToSoldier(i);
                        }
                        break;
                    case R.id.joyrotate:
                        //Определяем угол искомый.
                        float rotAngle = (float) Math.atan2(v.getY() - jry, v.getX() - jrx);
                        //Radians to degress.
                        rotAngle = (float) Math.toDegrees(rotAngle) + 90;

                        //Отображаем его на солдате.
                        soldier.setRotation(rotAngle);

                        //Вычисляем координаты стержни и стреляем оттуда, определяем
                        //вектор полета пули и создаем ее.

                        //Проверка неудачной ситуации - перезарядка.
                        if(isReload){
                            break;
                        }
                        int indexbullet = -1;
                        //Если количество больше необходимого, то работаем с кругом.
                        if(currentBullet >= maxBullets){
                            for(int i=0;i<currentBullet;i++){
                                if(bullets[i].isNull()){
                                    indexbullet = i;
                                    break;
                                }
                            }
                        }
                        else{
                            Log.d(TAG, "Current bullet: "+currentBullet);
                            createBullet(currentBullet);
                            indexbullet = currentBullet;
                            currentBullet++;
                        }

                        //Неудачная ситуация - все пули заняты.
                        if(indexbullet == -1){
                            break;
                        }

                        // Unit vector from the rest point toward the knob, which is the bullet's
                        // direction of flight.
                        dx = jrx - v.getX();
                        dy = jry - v.getY();
                        len = FloatMath.sqrt(dx*dx + dy*dy);
                        // A knob at its rest place gives no direction: no shot, the slot stays free.
                        if(len == 0){
                            break;
                        }
                        dx = dx / len;
                        dy = dy / len;
                        // The bullet starts at the soldier's centre and is given the atan2 angle
                        // without the 90-degree offset applied to the soldier.
                        bullets[indexbullet].set(
                                soldier.getX() + soldier.getWidth()/2,
                                soldier.getY() + soldier.getHeight()/2,
                                dx,
                                dy,
                                rotAngle - 90);
                        isReload = true;

                        // The gun sound is started only when it is not already playing. Releasing
                        // the stick pauses it.
                        if(!gun.isPlaying()){
                            gun.start();
                        }
                        break;
                }
            }

            if(event.getAction() == MotionEvent.ACTION_UP){
                switch(id){
                    case R.id.joymove:
                        v.setX(jmx);
                        v.setY(jmy);
                        break;
                    case R.id.joyrotate:
                        v.setX(jrx);
                        v.setY(jry);
                        gun.pause();
                        break;
                }
            }
            // Returning true consumes the event, so this listener also receives the later move and
            // up events of the gesture.
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"GameActivity. onDestroy");
        // The game loop and the spawn timer end with the screen, and the gun sound is released.
        myHandler.removeCallbacks(updateTimerMethod);
        enemyTimer.cancel();
        gun.release();
        dbh.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Music is paused only when the screen is left by some other route than back or game end.
        // The flag is then reset so the next pause behaves the same way.
        if(isHome){
            singleton.mp.pause();
        }
        isHome = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes the shared music paused in onPause.
        singleton.mp.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing isHome keeps onPause from pausing the shared music when back is pressed.
        isHome = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Routes the back key through onBackPressed so isHome is cleared.
            this.onBackPressed();return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // Schema version 1. onUpgrade does nothing, so raising the version keeps the existing
            // table as it is.
            super(context, "scoresDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String names[] = new String[]{
                    "John Doe", "Ronald Mosley", "Thomas Morrison", "Joel Hudson", "Harry Owens",
                    "Andrew Nelson", "Richard Hodge", "Lucas Chambers", "Mark Smith", "Robert Ramsey",
                    "Amos Parsons", "Richard Dickerson", "Baldwin Russell", "Cory Russell", "Patrick Collins"
            };
            ContentValues cv = new ContentValues();
            // Seeds 15 rows, which matches the limit of 15 in the high-score query.
            db.execSQL("create table scores (id integer primary key autoincrement,"
                    + "name text,"
                    + "score integer" + ");");

            for (int i=0; i<15; i++) {
                cv.clear();
                cv.put("name", names[i]);
                // Seed scores run 100, 200, ... 1500, so a first game needs more than 100 points
                // to count.
                cv.put("score", (i+1)*100);
                db.insert("scores", null, cv);
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
