/*
 * Robolectric tests for DBManager: they cover upgrading old schema versions to version 3, trimming
 * episode history when the database is opened, and merging an episode that is visited again. Each
 * test works on its own database file, and oldDatabase builds the older schemas with raw SQL.
 */
package sh.idea.webtoonbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a database by hand at an older version, so that opening it through DBManager at
     * version 3 runs the upgrade; callers close it first.
     */
    private SQLiteDatabase oldDatabase(String name, int version, String... sql) {
        SQLiteDatabase db = ctx.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        // SQLiteOpenHelper compares this stored version with the one it is asked for.
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradesFromVersionsOneAndTwo() {
        // Version 1 had only a WEBTOON table; ids of 1 for the first list and the first episode
        // show that the upgrade made empty LIST and EPISODE tables.
        oldDatabase("v1.db", 1, "CREATE TABLE WEBTOON(url TEXT)").close();
        DBManager v1 = new DBManager(ctx, "v1.db", null, 3);
        assertEquals(1, v1.insertList("http://a/list"));
        assertEquals(1, (long) v1.insertEpisode("http://a/1", "One", 1).first);

        // Version 2 already had LIST and EPISODE with data. The history URL, the scroll of 120 and
        // the existing list id must all survive, and inserting the same list URL must return id 1.
        oldDatabase("v2.db", 2,
                "CREATE TABLE EPISODE(url TEXT UNIQUE, title TEXT, list INT, loc_y INT)",
                "CREATE TABLE LIST(id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE)",
                "INSERT INTO LIST(url) VALUES('http://a/list')",
                "INSERT INTO EPISODE VALUES('http://a/1', 'One', 1, 120)").close();
        DBManager v2 = new DBManager(ctx, "v2.db", null, 3);
        assertEquals(3, v2.getReadableDatabase().getVersion());
        assertEquals("http://a/1", v2.getHistory(1).first);
        assertEquals(120, v2.getLastEpisodeScroll(1));
        assertEquals(1, v2.insertList("http://a/list"));
    }

    @Test
    public void openKeepsTheNewestThousandEpisodes() {
        // Opening for writing creates the version 3 schema. The 1005 rows are then inserted
        // directly, in one transaction, bypassing DBManager.
        SQLiteDatabase db = new DBManager(ctx, "trim.db", null, 3).getWritableDatabase();
        db.beginTransaction();
        for (int i = 1; i <= 1005; i++) {
            ContentValues v = new ContentValues();
            v.put("url", "http://a/" + i);
            db.insert("EPISODE", null, v);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closing lets the next DBManager open the file afresh and trim it.
        db.close();
        DBManager m = new DBManager(ctx, "trim.db", null, 3);
        // 1005 rows minus the 1000 kept means ids 1 to 5 are gone, while 6 and 1005 remain.
        assertNull(m.getHistory(5));
        assertEquals("http://a/6", m.getHistory(6).first);
        assertNotNull(m.getHistory(1005));
    }

    @Test
    public void revisitedEpisodeIsMergedAndBecomesTheNewest() {
        DBManager m = new DBManager(ctx, "merge.db", null, 3);
        long list = m.insertList("http://a/list");
        // A list URL that is already stored returns its existing id.
        assertEquals(list, m.insertList("http://a/list"));
        // -1 stands for an episode with no list.
        m.insertEpisode("http://a/1", null, -1);
        m.insertEpisode("http://a/2", "Two", list);
        // Re-inserting URL 1 after URL 2 gives it the new id 3, so it becomes the newest, and its
        // list changes from -1 to the real list.
        Pair<Long, Long> again = m.insertEpisode("http://a/1", "One", list);
        assertEquals(3, (long) again.first);
        assertEquals(list, (long) again.second);
        // A further visit with another title and list 9 must keep the title "One" and the list
        // that are already stored, as h[0] shows.
        m.insertEpisode("http://a/1", "Other", 9);
        Pair<String, Pair<Long, Long>>[] h = m.getHistories(10, 5);
        assertEquals("One", h[0].first);
        assertEquals(list, (long) h[0].second.second);
        // h[1] is episode 2, so URL 1 has a single row after merging.
        assertEquals("Two", h[1].first);
        // getLastEpisode returns the URL of the newest episode in the list first.
        assertEquals("http://a/1", m.getLastEpisode(list)[0]);
    }
}
