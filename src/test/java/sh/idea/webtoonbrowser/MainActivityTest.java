/*
 * Drives MainActivity and its WebtoonWebView under Robolectric, with PageShadow recording page
 * scripts and supplying size, content height and title. Page loads are simulated by calling the
 * WebViewClient callbacks directly, and page-to-app calls by invoking the AndroidBridge object
 * through reflection. Checks cover the views, the scripts sent to the page, the number of ads
 * shown and the rows in the app's own database. setUp resets PageShadow's static state, each test
 * calls start() before anything else, and PageShadow fields such as title must be set before the
 * open() they affect.
 */
package sh.idea.webtoonbrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest {
    /**
     * List and episode URLs carrying a weekday parameter; the _DETAIL forms without it are what
     * the app stores and reports.
     */
    static final String LIST = "http://comic.naver.com/webtoon/list.nhn?titleId=20853&weekday=tue";
    static final String LIST_DETAIL = "http://comic.naver.com/webtoon/list.nhn?titleId=20853";
    static final String EPISODE = "http://comic.naver.com/webtoon/detail.nhn?titleId=20853&no=5&weekday=tue";
    static final String EPISODE_DETAIL = "http://comic.naver.com/webtoon/detail.nhn?titleId=20853&no=5";

    private MainActivity activity;
    private WebtoonWebView web;
    private WebViewClient client;
    private View fab;
    /**
     * Incremented by the ad object that start() installs in place of the activity's own.
     */
    private int adsShown;

    @Before
    public void setUp() {
        PageShadow.clear();
    }

    private void start() {
        // setup() runs the activity through onCreate, onStart and onResume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        fab = activity.findViewById(R.id.next_cut);
        client = shadowOf(web).getWebViewClient();
        // Replaced after onCreate and before any page finishes, so every show() the app makes is
        // counted.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public void show() {
                adsShown++;
            }
        };
        // Runs whatever creation posted to the main looper before the home page is simulated.
        shadowOf(getMainLooper()).idle();
        // Loads are not recorded in history here, so the entry is pushed by hand to make canGoBack
        // and getOriginalUrl follow the simulated pages.
        shadowOf(web).pushEntryToHistory(web.homeUrl);
        finish(web.homeUrl);
    }

    private void finish(String url) {
        // Started and then finished, in the order a real load reports them.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    private void open(String url) {
        // The override check comes first, as for a link tap; its result is ignored, and the page
        // is always pushed and finished.
        client.shouldOverrideUrlLoading(web, url);
        shadowOf(web).pushEntryToHistory(url);
        finish(url);
    }

    /**
     * Calls every declared method of the registered AndroidBridge with the given name; the
     * arguments must fit its parameter types, and an unknown name does nothing.
     */
    private void bridge(String method, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("AndroidBridge");
        for (Method m : b.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(b, args);
            }
        }
    }

    /**
     * Opens the app's own database file at version 3, through a new DBManager on each call.
     */
    private static DBManager db() {
        return new DBManager(RuntimeEnvironment.getApplication(), "WebtoonBrowser.db", null, 3);
    }

    /**
     * Returns the first column of the first row as a string, or null when there are no rows;
     * COUNT(*) therefore gives "0", not null.
     */
    private static String query(String sql) {
        Cursor c = db().getReadableDatabase().rawQuery(sql, null);
        String rst = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return rst;
    }

    // the preferences MainActivity reads as msp (Activity.getPreferences)
    private static SharedPreferences.Editor savedSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
    }

    private String lastScript() {
        return PageShadow.scripts.get(PageShadow.scripts.size() - 1);
    }

    @Test
    public void startLoadsHomeWithSavedSettings() {
        // Committed before start() so that onCreate reads the values.
        savedSettings().putInt("auto_scroll_period", 7).putBoolean("scroll_standard", true).putBoolean("fab_side", true).commit();
        start();
        assertEquals(web.homeUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertTrue(web.getIsHome());
        // The next-cut button is hidden on the home page.
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals(7, activity.autoScrollPeriod);
        assertTrue(web.scrollStandard);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
    }

    @Test
    public void homePageGetsHistorySitesLabelsAndSettings() {
        savedSettings().putInt("auto_scroll_period", 9).commit();
        // One list with two episodes; the newer, untitled one comes first as '<no title>',
        // followed by its episode id and list id.
        long list = db().insertList(LIST_DETAIL);
        db().insertEpisode(EPISODE_DETAIL, "Episode 5", list);
        db().insertEpisode("http://comic.naver.com/webtoon/detail.nhn?titleId=20853&no=6", null, list);
        start();
        List<String> s = PageShadow.scripts;
        assertEquals("addHistory('<no title>',2, 1)", s.get(0));
        assertEquals("addHistory('Episode 5',1, 1)", s.get(1));
        // Site entries fill indices 2 to 40, then the localization JSON and the settings JSON
        // follow.
        assertEquals("addSite('Naver Webtoon','http://m.comic.naver.com/webtoon/weekday.nhn')", s.get(2));
        assertEquals("addSite('K-Comics','http://k-comics.mtn.co.kr/')", s.get(40));
        assertTrue(s.get(41).startsWith("localization('{"));
        assertTrue(s.get(41).contains("\"histories\":\"History\""));
        assertEquals("loadSettings('{\"auto_scroll_period\":9}')", s.get(42));
    }

    @Test
    public void openingPagesRecordsListsAndShowsAdsAfterTheFirst() {
        start();
        // Opening a list page stores its detail URL, shows the button and counts one ad.
        open(LIST);
        assertEquals(LIST_DETAIL, query("SELECT url FROM LIST"));
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(1, adsShown);
        // An unrecognised page counts another ad but adds no list or episode row.
        open("http://example.com/");
        assertEquals(2, adsShown);
        assertEquals("1", query("SELECT COUNT(*) FROM LIST"));
        assertEquals("0", query("SELECT COUNT(*) FROM EPISODE"));
    }

    @Test
    public void listPageOffersTheLastEpisodeRead() {
        start();
        open(LIST);
        // The title must be set before open() so that the finished page reports it.
        PageShadow.title = "Episode 5";
        open(EPISODE);
        // Returning to the list offers the last episode read; a click loads its detail URL and
        // hides the notice.
        open(LIST);
        TextView notice = activity.findViewById(R.id.notice_last_episode);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Episode 5", notice.getText().toString());
        notice.performClick();
        assertEquals(EPISODE_DETAIL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void episodeIsRecordedUnderItsListAndItsPositionRestored() {
        start();
        open(LIST);
        PageShadow.title = "Episode 5";
        open(EPISODE);
        // The episode row holds the detail URL, the title and the id of the list opened before it.
        assertEquals(EPISODE_DETAIL + "|Episode 5|" + query("SELECT id FROM LIST"),
                query("SELECT url || '|' || title || '|' || list FROM EPISODE"));
        // A stored scroll of 640 is restored when the episode is opened again.
        db().updateEpisodeScroll(Long.parseLong(query("SELECT ROWID FROM EPISODE")), 640);
        open(EPISODE);
        assertEquals(640, web.getScrollY());
    }

    @Test
    public void nateEpisodeTakesItsTitleFromTheSite() throws Exception {
        start();
        // For this site the title is requested by a script that calls AndroidBridge.reportTitle,
        // and the reported value is then stored.
        open("http://comics.nate.com/main2/webtoon/WebtoonView.php?btno=1&bsno=2");
        assertTrue(lastScript().startsWith("AndroidBridge.reportTitle("));
        bridge("reportTitle", "12 Title");
        assertEquals("12 Title", query("SELECT title FROM EPISODE"));
    }

    @Test
    public void scrollStopAndTouchReleaseStoreThePosition() {
        // Content taller than the view lets the scroll positions take effect.
        PageShadow.contentHeight = 10000;
        start();
        open(EPISODE);
        // 300 is not stored while 301 is; while a finger is down, scrolling writes nothing, and
        // ACTION_UP stores the current 302.
        web.setScrollY(300);
        assertNull(query("SELECT loc_y FROM EPISODE"));
        web.setScrollY(301);
        assertEquals("301", query("SELECT loc_y FROM EPISODE"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.setScrollY(302);
        assertEquals("301", query("SELECT loc_y FROM EPISODE"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("302", query("SELECT loc_y FROM EPISODE"));
    }

    @Test
    public void nextCutScrollsAndStoresThePosition() {
        start();
        open(EPISODE);
        // PageShadow's setFrame gives the view a real height, and the test expects one tap to
        // scroll by exactly that height.
        int h = web.getHeight();
        assertTrue(h > 0);
        fab.performClick();
        assertEquals(h, web.getScrollY());
        assertEquals(String.valueOf(h), query("SELECT loc_y FROM EPISODE"));
    }

    @Test
    public void nextCutDrivesCutByCutViewers() throws Exception {
        // A cut-by-cut viewer URL; its saved position of 1 is a cut number, not pixels.
        String cut = "http://m.comic.naver.com/webtoon/detail.nhn?titleId=1&no=2#nafullscreen";
        db().updateEpisodeScroll(db().insertEpisode(cut, null, -1).first, 1);
        start();
        open(cut);
        // the saved cut is restored before the viewer has reported its total
        assertTrue(lastScript().startsWith("var i=1;"));
        // Once a total of 3 is reported, a tap sends moveNext(), and a reported current cut of 2
        // is stored as loc_y.
        bridge("reportCutToonTotal", 3);
        fab.performClick();
        assertTrue(lastScript().contains("moveNext()"));
        bridge("reportCutToonCurrent", 2);
        assertEquals("2", query("SELECT loc_y FROM EPISODE"));
        // After cut 2 of 3 is reported, a further tap sends no script and leaves the page scroll
        // at 0.
        int scripts = PageShadow.scripts.size();
        fab.performClick();
        assertEquals(scripts, PageShadow.scripts.size());
        assertEquals(0, web.getScrollY());

        open("http://m.webtoon.daum.net/m/webtoon/viewer/123");
        // Another viewer is flagged through checkCuttoon with a string resource id; idling runs
        // what that call posted, after which a tap clicks the viewer's next button by script.
        bridge("checkCuttoon", true, R.string.Daum);
        shadowOf(getMainLooper()).idle();
        fab.performClick();
        assertEquals("$$('.layer_btns .btn_next')[0].click();", lastScript());
    }

    @Test
    public void longPressScrollsEveryPeriodUntilPressedAgain() {
        // A large content height leaves room for several steps.
        PageShadow.contentHeight = 100000;
        start();
        open(EPISODE);
        fab.performLongClick();
        // Nothing moves for period minus one seconds, the first step lands at the full period and
        // a second step one period later; after the second long press, two more periods pass
        // without movement.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(activity.autoScrollPeriod - 1));
        assertEquals(0, web.getScrollY());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        int first = web.getScrollY();
        assertTrue(first > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(activity.autoScrollPeriod));
        int second = web.getScrollY();
        assertTrue(second > first);
        fab.performLongClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(activity.autoScrollPeriod * 2));
        assertEquals(second, web.getScrollY());
    }

    @Test
    public void historyEntryReopensTheEpisodeInItsList() throws Exception {
        // loadHistory loads the episode's URL; another episode opened next is filed under the same
        // list although no list page was visited.
        long list = db().insertList(LIST_DETAIL);
        long id = db().insertEpisode(EPISODE_DETAIL, "Episode 5", list).first;
        start();
        bridge("loadHistory", id);
        shadowOf(getMainLooper()).idle();
        assertEquals(EPISODE_DETAIL, shadowOf(web).getLastLoadedUrl());
        open("http://comic.naver.com/webtoon/detail.nhn?titleId=20853&no=6");
        assertEquals(String.valueOf(list), query("SELECT list FROM EPISODE ORDER BY ROWID DESC"));
    }

    @Test
    public void backSkipsLandingPageRecognisesThePageAndLeavesFromHome() {
        start();
        // Back from the contents page skips the landing page, reaches the series page, shows the
        // notice and shows no ad; back again reaches home without finishing, and a third back
        // finishes.
        String series = "https://www.pikicast.com/#!/menu=series&series_id=7";
        open(series);
        open("https://www.pikicast.com/#!/menu=landing&id=9");
        open("https://www.pikicast.com/contents/?contentsId=10");
        int ads = adsShown;
        activity.onBackPressed();
        assertEquals(series, web.getOriginalUrl());
        finish(series);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notice_last_episode).getVisibility());
        assertEquals(ads, adsShown);
        activity.onBackPressed();
        assertTrue(web.getIsHome());
        assertEquals(View.GONE, fab.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketLinkOpensThroughAViewIntent() {
        start();
        // A market: link is handed to an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "market://details?id=sh.idea");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=sh.idea", i.getDataString());
    }

    @Test
    public void urlsAreRecognisedAsListEpisodeOrNeither() {
        start();
        // List and episode URLs lose their weekday, the third URL is kept whole, and the same path
        // on an unknown host gives null.
        assertEquals(LIST_DETAIL, web.parseUrlDetail(LIST));
        assertEquals(EPISODE_DETAIL, web.parseUrlDetail(EPISODE));
        assertEquals("http://www.lezhin.com/ko/comic/abc/3", web.parseUrlDetail("http://www.lezhin.com/ko/comic/abc/3"));
        assertNull(web.parseUrlDetail("http://example.com/webtoon/list.nhn?titleId=1"));
    }

    @Test
    public void settingsAreSavedOnlyWithinBoundsAndAtHome() throws Exception {
        start();
        // A period of 1 is neither applied nor stored, while the string "true" is accepted for
        // scroll_standard and fab_side moves the button left; idling runs work posted to the main
        // looper.
        bridge("saveSettings", "{\"auto_scroll_period\":1,\"scroll_standard\":\"true\",\"fab_side\":true}");
        shadowOf(getMainLooper()).idle();
        assertEquals(5, activity.autoScrollPeriod);
        assertFalse(activity.msp.contains("auto_scroll_period"));
        assertTrue(web.scrollStandard);
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) fab.getLayoutParams()).gravity);
        // 31 is rejected while 30 and 2 are accepted; after a list page is opened, the save is
        // ignored.
        bridge("saveSettings", "{\"auto_scroll_period\":31}");
        assertEquals(5, activity.autoScrollPeriod);
        bridge("saveSettings", "{\"auto_scroll_period\":30}");
        assertEquals(30, activity.msp.getInt("auto_scroll_period", 0));
        bridge("saveSettings", "{\"auto_scroll_period\":2}");
        assertEquals(2, activity.autoScrollPeriod);
        open(LIST);
        bridge("saveSettings", "{\"auto_scroll_period\":10}");
        assertEquals(2, activity.autoScrollPeriod);
    }

    @Test
    public void gapScanFindsTheEdgeOfTheNextCut() throws Exception {
        start();
        // scanBmp is private and is reached by reflection with a bitmap and two ints, here both
        // 100.
        Method scan = WebtoonWebView.class.getDeclaredMethod("scanBmp", Bitmap.class, int.class, int.class);
        scan.setAccessible(true);
        Bitmap b = Bitmap.createBitmap(100, 250, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // An all-white 100x250 bitmap gives 90.
        assertEquals(90, scan.invoke(web, b, 100, 100));
        for (int y = 60; y < 250; y++) {
            for (int x = 0; x < 100; x += 2) {
                b.setPixel(x, y, Color.BLACK);
            }
        }
        // With every other pixel black from row 60 down, the result becomes 55, and it becomes 60
        // once the scroll standard is switched on.
        assertEquals(55, scan.invoke(web, b, 100, 100));
        web.setScrollStandard(true);
        assertEquals(60, scan.invoke(web, b, 100, 100));
    }
}
