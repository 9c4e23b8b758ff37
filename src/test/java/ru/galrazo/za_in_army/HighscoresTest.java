/*
 * Robolectric tests of the high-score screen opened from the menu, checking the 15 rows stored on
 * first use, their highest-first order, and that extra rows are trimmed to 15. open clicks the
 * menu button and builds the started screen, row renders one list item and joins its name and
 * score, and add writes straight into the app's scores table.
 */
package ru.galrazo.za_in_army;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighscoresTest {
    Activity main;

    ListView open() {
        main.findViewById(R.id.highscoresbtn).performClick();
        Activity table = Robolectric.buildActivity(HighscoresActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return table.findViewById(R.id.lvhighscores);
    }

    /**
     * The item is rendered through the adapter, so the text is what the list would show; GameTest
     * uses it too.
     */
    static String row(ListView list, int i) {
        View item = list.getAdapter().getView(i, null, list);
        return ((TextView) item.findViewById(R.id.liname)).getText() + " "
                + ((TextView) item.findViewById(R.id.liscore)).getText();
    }

    static void add(SQLiteDatabase db, String name, int score) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("score", score);
        db.insert("scores", null, cv);
    }

    @Test
    public void showsTheBestFifteenHighestFirstAndDeletesTheRest() throws Exception {
        main = Start.launch().setup().get();
        ListView list = open();                      // first use: 15 rows, 100 to 1500
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Patrick Collins 1500", row(list, 0));
        assertEquals("John Doe 100", row(list, 14));

        // Opens the app's own database file by name, in private mode 0, to add rows behind the
        // screen's back.
        SQLiteDatabase db = main.openOrCreateDatabase("scoresDB", 0, null);
        add(db, "Hero", 2000);
        // With 17 rows, the table must keep the best 15: Hero at the top, while 50 and the old
        // lowest 100 drop, so 200 is last.
        add(db, "Zero", 50);
        list = open();
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Hero 2000", row(list, 0));
        assertEquals("Ronald Mosley 200", row(list, 14));
        // The rows past 15 are deleted from the table, not just left out of the list.
        assertEquals(15, DatabaseUtils.queryNumEntries(db, "scores"));
        db.close();
    }
}
