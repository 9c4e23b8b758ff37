/*
 * Shows the top fifteen rows of the local SQLite scores table in a list, deletes every other row,
 * and pauses or resumes the shared background music as the screen comes and goes. onCreate opens
 * the database through the inner DBHelper, which builds and seeds the table the first time. It
 * then reads the best rows, builds a delete filter from their ids and binds names and scores to a
 * SimpleAdapter. The isHome flag is cleared by back navigation and decides whether onPause pauses
 * the player held in Singleton.
 */
package ru.galrazo.za_in_army;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HighscoresActivity extends Activity {
    Singleton singleton = Singleton.getInstance();
    boolean isHome = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.highscores);

        DBHelper dbh = new DBHelper(this);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // All columns are read, sorted by score from highest down, with a limit of 15 rows.
        Cursor c = db.query("scores",
                null,
                null,
                null,
                null,
                null,
                "score DESC",
                "15");
        // The three arrays are sized from the cursor's row count, so they hold at most 15 entries,
        // filled in the same order.
        String[] names = new String[c.getCount()];
        String[] scores = new String[c.getCount()];
        String[] ids = new String[c.getCount()];
        int i = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int nameColIndex = c.getColumnIndex("name");
                    int scoreColIndex = c.getColumnIndex("score");
                    int idColIndex = c.getColumnIndex("id");
                    names[i] = c.getString(nameColIndex);
                    scores[i] = c.getString(scoreColIndex);
                    ids[i] = c.getString(idColIndex);
                    i++;
                } while (c.moveToNext());
            }
        } else
            Log.d("ArmyLogs", "Cursor is null");
        c.close();
        // Remove every row that is not among the top 15 scores
        StringBuilder query = new StringBuilder();
        // The filter joins the kept ids, so ids 3 and 7 give "id<>3 and id<>7", and the delete
        // removes every row except those shown; the removed count is logged.
        for (int j=0;j<i;j++) {
            query.append("id<>").append(ids[j]);
            if (j+1 != i)
                query.append(" and ");
        }
        Log.d("ArmyLogs", String.valueOf(db.delete("scores", query.toString(), null)));
        dbh.close();

        // The map keys match the from array below, so SimpleAdapter puts "name" into liname and
        // "score" into liscore for each row.
        ArrayList<Map<String,Object>> data = new ArrayList<Map<String, Object>>(i);
        Map<String, Object> m;
        for (int j=0;j<i;j++){
            m = new HashMap<String, Object>();
            m.put("name",names[j]);
            m.put("score",scores[j]);
            data.add(m);
        }
        String[] from = {"name","score"};
        int[] to = {R.id.liname, R.id.liscore};
        SimpleAdapter sAdapter = new SimpleAdapter(this,data, R.layout.listitem,from,to);
        ListView lvhighscores = findViewById(R.id.lvhighscores);
        lvhighscores.setAdapter(sAdapter);
    }

    /**
     * Opens the file scoresDB at version 1; onCreate here runs only when that database does not
     * exist yet.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "scoresDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("ArmyLogs", "onCreate database");
            String[] names = {"John Doe", "Ronald Mosley", "Thomas Morrison",
                    "Joel Hudson", "Harry Owens", "Andrew Nelson", "Richard Hodge",
                    "Lucas Chambers", "Mark Smith", "Robert Ramsey", "Amos Parsons",
                    "Richard Dickerson", "Baldwin Russell", "Cory Russell",
                    "Patrick Collins"};

            ContentValues cv = new ContentValues();
            String s = "create table scores (id integer primary key autoincrement,"
                    + "name text,"
                    + "score integer"
                    + ");";
            db.execSQL(s);
            // Fifteen seed rows get scores (i + 1) * 100, from 100 for the first name to 1500 for
            // the last, so a fresh list is already full.
            for (int i = 0;i < 15;i++) {
                cv.clear();
                cv.put("name", names[i]);
                cv.put("score", (i + 1) * 100);
                db.insert("scores", null, cv);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
    /**
     * Back clears isHome, so returning to the menu keeps the music playing, while Home or any
     * other exit pauses it; the flag is reset to true for the next pause.
     */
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
        // Resumes the shared player when this screen comes back from the stopped state.
        singleton.mp.start();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the activity finishes so the onPause that follows leaves the music running.
        isHome = false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key goes through onBackPressed so the flag is set on that path too.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
