/*
 * Turns a WebView into a comic reader: each URL it loads is matched against per-site list and
 * episode patterns and recorded through DBManager. When a page finishes loading, the view either
 * fills the bundled home page with history, sites, localized strings and settings, or injects site
 * scripts and restores the saved position. For ordinary scrolling pages, scan() draws the view
 * into an offscreen bitmap on the UI thread and then, on a worker thread, searches its rows for
 * the gap between panels. The result is stored in nextSepY, the step that scrollToNextCut advances
 * by. Pages in cut-viewer mode skip the scan and step cut by cut with injected scripts, and the
 * JSBridge callbacks report the counts and positions back. Fields such as isEpisode, episodeID,
 * cutToon, nextSepY and scanner are shared by UI callbacks, the scanner thread and JavaScript
 * interface calls.
 */
package sh.idea.webtoonbrowser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds the reader state for whichever page is currently loaded; most of it is rewritten by
 * parseUrl on every navigation.
 */
public class WebtoonWebView extends WebView {
    Context mCtx;
    private DBManager dbman;
    /**
     * 0 means normal scrolling mode; a nonzero value is the string resource id of a site whose cut
     * viewer is active, which makes scan() return early and scrollToNextCut drive the viewer with
     * scripts.
     */
    private int cutToon = 0;
    /**
     * Total number of cuts as reported from JavaScript; while it is 0, cutToonSize - 1 is -1, so
     * scrollToNextCut refuses to advance.
     */
    private int cutToonSize = 0;
    private int cutToonCurrent = 0;
    /**
     * Three states: null when the URL matched no site, false for a list page, true for an episode
     * page.
     */
    private Boolean isEpisode = null;
    /**
     * -1 means no list row is known; parseUrl and loadHistory set it, and it is passed as the
     * parent when an episode is inserted.
     */
    private long listID = -1;
    private long episodeID = -1;
    /**
     * Name string resource id (sites[i].first) of the last matched site, used as the switch key
     * for the site-specific scripts; it keeps its old value when a URL matches nothing.
     */
    private int siteID;

    /**
     * Pairs of (site name string id, start URL string id). The index of each entry must match the
     * same site in listUrls and episodeUrls, because parseUrlDetail uses one index across all
     * three arrays; the home page also gets one addSite call per entry in this order.
     */
    private Pair<Integer, Integer>[] sites = new Pair[] {
            new Pair(R.string.Naver, R.string.urlNaver),
            new Pair(R.string.Daum, R.string.urlDaum),
            new Pair(R.string.LineWebtoon, R.string.urlLineWebtoon),
            new Pair(R.string.KakaoPage, R.string.urlKakaoPage),
            new Pair(R.string.Lezhin, R.string.urlLezhin),
            new Pair(R.string.Nate, R.string.urlNate),
            new Pair(R.string.Olleh, R.string.urlOlleh),
            new Pair(R.string.Onestore, R.string.urlOnestore),
            new Pair(R.string.Toptoon, R.string.urlToptoon),
            new Pair(R.string.Tapastic, R.string.urlTapastic),
            new Pair(R.string.Comico, R.string.urlComico),
            new Pair(R.string.Stootoon, R.string.urlStootoon),
            new Pair(R.string.Piki, R.string.urlPiki),
            new Pair(R.string.Daltoon, R.string.urlDaltoon),
            new Pair(R.string.Eccll, R.string.urlEccll),
            new Pair(R.string.MRBlue, R.string.urlMRBlue),
            new Pair(R.string.Foxtoon, R.string.urlFoxtoon),
            new Pair(R.string.Bomtoon, R.string.urlBomtoon),
            new Pair(R.string.Peanutoon, R.string.urlPeanutoon),
            new Pair(R.string.Ttale, R.string.urlTtale),
            new Pair(R.string.SellToon, R.string.urlSellToon),
            new Pair(R.string.Joycomics, R.string.urlJoycomics),
            new Pair(R.string.Jincomics, R.string.urlJincomics),
            new Pair(R.string.SportsKhan, R.string.urlSportsKhan),
            new Pair(R.string.ComicGT, R.string.urlComicGT),
            new Pair(R.string.Honeynpie, R.string.urlHoneynpie),
            new Pair(R.string.Zzamtoon, R.string.urlZzamtoon),
            new Pair(R.string.Yaatoon, R.string.urlYaatoon),
            new Pair(R.string.ComicBang, R.string.urlComicBang),
            new Pair(R.string.BattleComics, R.string.urlBattleComics),
            new Pair(R.string.WingToon, R.string.urlWingToon),
            new Pair(R.string.LuckyToon, R.string.urlLuckyToon),
            new Pair(R.string.SpinA, R.string.urlSpinA),
            new Pair(R.string.NodeComics, R.string.urlNodeComics),
            new Pair(R.string.BigToon, R.string.urlBigToon),
            new Pair(R.string.AlpacaComics, R.string.urlAlpacaComics),
            new Pair(R.string.APComics, R.string.urlAPComics),
            new Pair(R.string.ComicStory, R.string.urlComicStory),
            new Pair(R.string.KComics, R.string.urlKComics),
    };

    /**
     * Group 1 of each pattern is the canonical list URL that is stored; the trailing .* outside
     * the group drops later query parameters or fragments, so two visits to the same list with
     * different extras map to one key.
     */
    private Pattern[] listUrls = {
            Pattern.compile("^(http://(?:m\\.)?comic\\.naver\\.com/webtoon/list\\.nhn\\?titleId=[^&]+).*$"),
            Pattern.compile("^(http://(?:m\\.)?webtoon\\.daum\\.net/m/webtoon/view/[^#]+).*$"),
            Pattern.compile("^(http://(www\\.)?webtoons\\.com/[^/]+/[^/]+/[^/]+/list\\?title_no=[^&]+).*$"),
            Pattern.compile("^(http://page\\.kakao\\.com/home/[^?]+).*$"),
            Pattern.compile("^(http://(?:m)?(www\\.)?lezhin\\.com/../comic/[^/]+)$"),
            Pattern.compile("^(http://(?:m\\.)?comics\\.nate\\.com/main2/webtoon/WebtoonInfo\\.php\\?btno=[^&]+).*$"),
            Pattern.compile("^(http://webtoon\\.olleh\\.com/web/times_list\\.kt\\?webtoonseq=[^&]+)$"),
            Pattern.compile("^(http://m\\.onestore\\.co\\.kr/mobilepoc/webtoon/webtoonList\\.omp\\?prodId=[^&]+).*$"),
            Pattern.compile("^(http://(?:www\\.)toptoon\\.com/comic/ep_list/[^/]+)$"),
            Pattern.compile("^(http://(?:m\\.)?tapastic\\.com/series/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?comico\\.kr/m/titles/[^?]+).*$"),
            Pattern.compile("^(http://mstoo\\.asiae\\.co\\.kr/toon_list\\.htm\\?(?:toon_list\\.htm\\?)?(?:[^&]+&)?gid=[^&]+).*$"),
            Pattern.compile("^(https://(?:(m|www)\\.)?pikicast\\.com/#!/menu=series&series_id=.+)$"),
            Pattern.compile("^(http://m\\.daltoon\\.com/webtoon\\.htm\\?ind=[^&]+).*$"),
            Pattern.compile("^(https://(?:www\\.)?eccll\\.com/bbs/board\\.php\\?bo_table=[^&]+)$"),
            Pattern.compile("^(http://(?:m\\.)?mrblue\\.com/webtoon/detail\\.asp\\?pid=.+)$"),
            Pattern.compile("^(http://www\\.foxtoon\\.com/comic/[^?/]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?bomtoon\\.com/comic/ep_list/[^?]+).*$"),
            Pattern.compile("^(http://www\\.peanutoon\\.com/toon/vol/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?ttale\\.com/\\?m=SPWebtoon&page=srlist&pid=[^&]+).*$"),
            Pattern.compile("^(http://selltoon)$"),
            Pattern.compile("^(http://(?:www\\.)?joycomics\\.co\\.kr/detail/\\?tidx=[^&]+).*$"),
            Pattern.compile("^(http://jincomics)$"),
            Pattern.compile("^(http://m\\.sports\\.khan\\.co\\.kr/foobar-index\\.html).*$"),
            Pattern.compile("^(http://comicgt)$"),
            Pattern.compile("^(http://honeynpie\\.com)$"),
            Pattern.compile("^(http://zzamtoon.com)$"),
            Pattern.compile("^(http://yaatoon.com)$"),
            Pattern.compile("^(http://comicbang.com)$"),
            Pattern.compile("^(http://battlecomics.co.kr)$"),
            Pattern.compile("^(http://wingtoon.com)$"),
            Pattern.compile("^(http://luckytoon.com)$"),
            Pattern.compile("^(http://animaxplus.co.kr/)$"),
            Pattern.compile("^(http://nodecomics.com)$"),
            Pattern.compile("^(http://(www\\.)?big-toon\\.com/comic_list\\.php\\?unqno=[^&]+).+$"),
            Pattern.compile("^(http://(?:www\\.)?alpacacomics\\.com/[^/]+/)$"),
            Pattern.compile("^(http://(?:www\\.)?apcomics\\.co\\.kr/contents/webtoonList\\.do\\?titleNo=[^&]+)$"),
            Pattern.compile("^(http://(?:www\\.)?comicstory\\.net/toon/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?k-comics\\.mtn\\.co\\.kr/webtoon/[^?]+).*$"),
    };
    private Pattern[] episodeUrls = {
            Pattern.compile("^(http://(?:m\\.)?comic\\.naver\\.com/webtoon/detail\\.nhn\\?titleId=[^&]+&no=[^&]+).*$"),
            Pattern.compile("^(http://(?:m\\.)?webtoon\\.daum\\.net/m/webtoon/viewer/[^#]+).*$"),
            Pattern.compile("^(http://(www\\.)?webtoons\\.com/[^/]+/[^/]+/[^/]+/list\\?title_no=[^&]+&episode_no=[^&]+).*$"),
            Pattern.compile("^(http://page\\.kakao\\.com/viewer\\?productId=[^&]+&.+)$"),
            Pattern.compile("^(http://(?:m)?www\\.lezhin\\.com/../comic/[^/]+/.+)$"),
            Pattern.compile("^(http://(?:m\\.)?comics\\.nate\\.com/main2/webtoon/WebtoonView\\.php\\?btno=[^&]+&bsno=.+)$"),
            Pattern.compile("^(http://webtoon\\.olleh\\.com/web/times_view\\.kt\\?webtoonseq=[^&]+&timesseq=[^&]+)$"),
            Pattern.compile("^(http://m\\.onestore\\.co\\.kr/mobilepoc/webtoon/webtoonDetail\\.omp\\?prodId=[^&]+).*$"),
            Pattern.compile("^(http://(?:www\\.)toptoon\\.com/comic/ep_list/[^/]+/[^?]+).*$"),
            Pattern.compile("^(http://(?:m\\.)?tapastic\\.com/episode/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?comico\\.kr/m/titles/[^/]+/chapters/[^?]+).*$"),
            Pattern.compile("^(http://mstoo\\.asiae\\.co\\.kr/toon_view\\.htm\\?(?:.*)id=[^&]+).*$"),
            Pattern.compile("^(https://(?:(m|www)\\.)?pikicast\\.com/contents/\\?contentsId=.+)$"),
            Pattern.compile("^(http://m\\.daltoon\\.com/content\\.htm\\?ind=[^&]+).*$"),
            Pattern.compile("^(https://(?:www\\.)?eccll\\.com/bbs/board\\.php\\?bo_table=[^&]+&wr_id=.+)$"),
            Pattern.compile("^(http://(?:m\\.)?mrblue\\.com/viewer/\\?pid=[^&]+&volume=.+)$"),
            Pattern.compile("^(http://www\\.foxtoon\\.com/comic/[^/]+/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?bomtoon\\.com/comic/ep_view/[^/]+/[^?]+).*$"),
            Pattern.compile("^(http://www\\.peanutoon\\.com/toon/view/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?ttale\\.com/Webtoon/[^/]+/.+)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://(?:www\\.)?joycomics\\.co\\.kr/view/\\?tidx=[^&]+&tdidx=[^&]+).*$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://m\\.sports\\.khan\\.co\\.kr/cartoon_view\\.html\\?comics=[^&]+&sec_id=[^&]+).*$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://(www\\.)?big-toon\\.com/viewer\\.php\\?unqno=[^&]+).+$"),
            Pattern.compile("^(http://(?:www\\.)?alpacacomics\\.com/[^/]+/[^/]+/)$"),
            Pattern.compile("^(http://)$"),
            Pattern.compile("^(http://(?:www\\.)?comicstory\\.net/series/[^?]+).*$"),
            Pattern.compile("^(http://(?:www\\.)?k-comics\\.mtn\\.co\\.kr/webtoon/viewer/[^?]+).*$"),
    };
    /**
     * A first-site episode URL on the mobile host that ends in the #nafullscreen fragment switches
     * the page into cut-viewer mode.
     */
    private Pattern naverCutToonUrl = Pattern.compile("^http://m\\.comic\\.naver\\.com/webtoon/detail\\.nhn\\?.+#nafullscreen$");

    /**
     * Any URL starting with this asset path counts as the home page, which hides the FAB and
     * receives the home data scripts.
     */
    final String homeUrl = "file:///android_asset/www/index.html";
    private boolean isHome = false;
    /**
     * Suppresses the interstitial ad on the very first parseUrl after construction.
     */
    private boolean isFirst = true;

    /**
     * Reused offscreen canvas; init translates it left by scanPadding once, so a bitmap that is
     * 2*scanPadding narrower than the view captures view columns scanPadding through width -
     * scanPadding.
     */
    private Canvas mCanvas = null;
    /**
     * Display density, used by getYMax to convert content height into screen pixels.
     */
    private float density;
    private boolean isScrolling = false;
    private boolean isTouching = false;
    private final String logName = "webtoonbrowser:WebtoonWebView";
    private boolean isBack = false;
    private Thread scanner = null;
    /**
     * Offset in pixels from the current scrollY to the next panel boundary; scrollToNextCut adds
     * it to scrollY. It starts as one view height on page start and is overwritten by the scanner
     * thread.
     */
    private int nextSepY = 0;
    /**
     * Chooses the scanBmp strategy: true searches down from a third of the screen for the start of
     * a new panel, false works from the screen's bottom edge.
     */
    boolean scrollStandard = false;
    /**
     * Pixels trimmed from each side of the captured bitmap; also the smallest saved scroll offset
     * that onPageFinished will restore.
     */
    private final int scanPadding = 15;
    /**
     * Fraction of the bitmap width that decides when a row counts as filled: with a width of 1050,
     * l = 10, so 11 pixels differing from the center pixel are needed.
     */
    private final float scanDetail = 0.01f;

    /**
     * Every constructor ends in initWebViewClient, so a view inflated from XML gets the same
     * client, touch listener, bridge and database as one built in code.
     */
    public WebtoonWebView(Context context) {
        super(context);
        initWebViewClient(context);
    }

    public WebtoonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewClient(context);
    }

    public WebtoonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebViewClient(context);
    }

    @TargetApi(21)
    public WebtoonWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebViewClient(context);
    }

    /**
     * Returns the assigned value so a caller can apply and store the setting in a single
     * expression.
     */
    public boolean setScrollStandard(boolean to) {
        return (scrollStandard = to);
    }

    /**
     * Clears the page classification so that the page callbacks treat the page as unrecognized
     * until the next parseUrl.
     */
    public void resetIsEpisode() {
        isEpisode = null;
    }

    /**
     * Walks the site indexes in order, trying the episode pattern before the list pattern, and
     * stops at the first index where either one matches. It returns group 1 of that match, or
     * null, and as side effects sets isEpisode, siteID on a match, and cutToon. The loop bound is
     * listUrls.length, so episodeUrls and sites must be at least that long.
     */
    public String parseUrlDetail(String url) {
        String detail = null;
        Boolean b = null;
        // A local copy shadows the field, so the field is written once at the end and drops back
        // to 0 for any URL that is not a first-site cut-viewer URL.
        int cutToon = 0;

        for (int i = 0; i < listUrls.length; i++) {
            Matcher m = episodeUrls[i].matcher(url);
            b = m.find();
            if (b) {
                detail = m.group(1);
                // Only index 0 can turn on cut mode here; other sites enter it later through
                // checkCuttoon.
                if (i == 0 && naverCutToonUrl.matcher(url).find()) {
                    cutToon = R.string.Naver;
                }
            } else {
                m = listUrls[i].matcher(url);
                if (m.find()) {
                    detail = m.group(1);
                    b = false;
                } else {
                    // null keeps the loop going; if no index matches, b is still null after the
                    // last pass, and isEpisode becomes null.
                    b = null;
                }
            }
            if (b != null) {
                siteID = sites[i].first;
                break;
            }
        }
        // b carries the result of the matching index, or null from the final failed index.
        isEpisode = b;
        this.cutToon = cutToon;

        return detail;
    }

    boolean getIsHome() {
        return isHome;
    }

    /**
     * Records the navigation. A list page becomes listID through insertList. An episode is
     * inserted under the current listID; the pair that comes back holds the episode id and a list
     * id from the database.
     */
    private void parseUrl(String url) {
        String detail = parseUrlDetail(url);
        if (isEpisode != null) {
            if (!isEpisode) {
                listID = dbman.insertList(detail != null ? detail : url);
            } else {
                Pair<Long, Long> rst = dbman.insertEpisode(detail != null ? detail : url, null, listID);
                episodeID = rst.first;
                // Adopts the database's list id only when none is known yet, for example for an
                // episode opened without visiting its list first in this view.
                if (listID == -1 && rst.second > 0) {
                    listID = rst.second;
                }
            }
        }
        // The assignment inside the condition updates isHome as a side effect, and onPageFinished
        // and scan() rely on that value.
        if ((isHome = url.startsWith(homeUrl))) {
            ((MainActivity)mCtx).hideFab();
        } else {
            ((MainActivity)mCtx).showFab();
            // The ad is shown only for forward navigation after the first load; goBack sets isBack
            // before calling parseUrl, and shouldOverrideUrlLoading clears it.
            if (!isBack && !isFirst) {
                ((MainActivity) mCtx).mInterstitialAd.show();
            }
        }
        // The last-episode notice is dismissed on every navigation, so it never outlives the list
        // page that showed it.
        isFirst = false;
        ((MainActivity)getContext()).dismissNoticeLastEpisode();
    }

    /**
     * Every load passes through this override, including link clicks routed from
     * shouldOverrideUrlLoading, history loads and loadScript.
     */
    @Override
    public void loadUrl(String url) {
        // javascript: URLs from loadScript must skip parseUrl, because parsing them would match no
        // site and reset isEpisode and cutToon on the page they run in; the first excluded http
        // prefix is not recorded either.
        if (!url.startsWith("http://cc.naver.com/cc") && !url.startsWith("javascript:") && !url.startsWith("market://")) {
            parseUrl(url);
        }
        // market: URLs are handed to an ACTION_VIEW intent instead of being loaded in the view.
        if (url.startsWith("market://")) {
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse(url));
            mCtx.startActivity(marketLaunch);
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Shared setup for all constructors: it opens the database, enables JavaScript, which every
     * injected script needs, and allows file-URL access for the bundled asset home page.
     */
    private void initWebViewClient(Context ctx) {
        mCtx = ctx;
        dbman = new DBManager(ctx, "WebtoonBrowser.db", null, 3);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccessFromFileURLs(true);
        mCanvas = new Canvas();
        // Applied once; the per-scan translate(0, -sy) is undone right after drawing, so only this
        // horizontal offset stays on the canvas.
        mCanvas.translate(- scanPadding, 0);
        density = mCtx.getResources().getDisplayMetrics().density;

        super.setWebViewClient(new WebViewClient() {
            // Counts loads in progress so that onPageFinished acts only once the last one ends;
            // each overridden link adds one, and onPageStarted makes sure the count is at least 1.
            private int running = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                running++;
                isBack = false;
                // Routes the link through the overridden loadUrl so it gets parsed and recorded;
                // returning true stops WebView from loading it a second time.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Until a scan completes, the next step is one full view height.
                nextSepY = view.getHeight();
                running = Math.max(running, 1);
                resetScan();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Intermediate finishes that happen while another load is still counted are
                // ignored; only the finish that brings the count to 0 runs the setup below.
                if (--running == 0) {
                    if (isHome) {
                        // The entry name of each resource (for example "top" or "fab_side")
                        // becomes a key in the localization map that is sent to the home page.
                        int[] strings = {R.string.top, R.string.histories, R.string.sites, R.string.settings, R.string.auto_scroll_period, R.string.scroll_standard, R.string.bottom_cut, R.string.top_cut, R.string.url_placeholder, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun, R.string.fin, R.string.left, R.string.right, R.string.fab_side};
                        Resources r = getResources();
                        ArrayMap m = new ArrayMap<String, Object>();
                        String l = r.getConfiguration().locale.getLanguage();
                        if (!l.equals("")) m.put("lang", l);
                        for (int i : strings) {
                            m.put(r.getResourceEntryName(i), r.getText(i));
                        }
                        // Each history entry is a title plus two longs; the three-argument
                        // addHistory form is used only when the second long is not null.
                        for (Pair<String, Pair<Long, Long>> h : dbman.getHistories(10, 5)) {
                            if (h.second.second != null) {
                                // A null title is replaced with a placeholder, and titles are
                                // escaped because they are placed inside a single-quoted
                                // JavaScript literal.
                                loadScript(String.format(Locale.US, "addHistory('%s',%d, %d)", (h.first == null ? "<no title>" : escapeJs(h.first)), h.second.first, h.second.second));
                            } else {
                                loadScript(String.format(Locale.US, "addHistory('%s',%d)", escapeJs(h.first), h.second.first));
                            }
                        }
                        for (Pair<Integer, Integer> s : sites) {
                            loadScript(String.format("addSite('%s','%s')", r.getText(s.first), r.getText(s.second)));
                        }
                        String ms = new JSONObject(m).toString();
                        loadScript(String.format("localization('%s')", ms));

                        // Backslashes are stripped from the serialized preferences before the JSON
                        // is placed inside the single-quoted loadSettings argument.
                        String s = new JSONObject(((MainActivity)mCtx).msp.getAll()).toString().replace("\\", "");
                        loadScript(String.format("loadSettings('%s')", s));
                    } else {
                        String t = view.getTitle();

                        if (isEpisode != null) {
                            if (isEpisode) {
                                switch (siteID) {
                                    case R.string.Daum:
                                        // For this site, the page reports through checkCuttoon
                                        // whether its cut-viewer buttons are visible; siteID is
                                        // passed back so that checkCuttoon can store it as
                                        // cutToon.
                                        loadScript(String.format(Locale.US, "AndroidBridge.checkCuttoon($$('.layer_btns')[0].style.display==='block', %d);", siteID));
                                        break;
                                }
                                // Titles are recorded only on forward navigation. Sites listed
                                // here extract a title with an injected script that calls
                                // reportTitle, and any other site stores the WebView's page title
                                // directly.
                                if (!isBack) {
                                    switch (siteID) {
                                        case R.string.Nate:
                                            loadScript("AndroidBridge.reportTitle($('.tvi_epiNum').text() +' ' + $('.tvi_title').text());");
                                            break;
                                        case R.string.Olleh:
                                            loadScript("AndroidBridge.reportTitle($('.view_topTit').text()+$('.txt_marquee').text());");
                                            break;
                                        case R.string.Comico:
                                            loadScript("AndroidBridge.reportTitle($('.header_viewer h2').text());");
                                            break;
                                        case R.string.MRBlue:
                                            loadScript("AndroidBridge.reportTitle($('header h1').text());");
                                            break;
                                        default:
                                            dbman.updateEpisodeTitle(null, episodeID, t);
                                    }
                                }
                                // The saved value is a pixel scrollY for scrolling pages, but a
                                // cut index for cut-viewer pages, because reportCutToonCurrent
                                // saves indexes in the same column.
                                int v = dbman.getLastEpisodeScroll(episodeID);
                                if (cutToon != 0) {
                                    switch(cutToon) {
                                        case R.string.Naver:
                                            String s = "AndroidBridge.reportCutToonTotal(typeof(oViewer) !== 'undefined' ? oViewer._oFlicking.getTotalContents():SmarttoonViewer.getInstance()[0]._aCutData.length);";
                                            loadScript(s);
                                            break;
                                    }
                                    // Jumps to the saved cut only when it is below the viewer's
                                    // total; the second viewer object is given i+1 instead of i.
                                    if (v > 0 && cutToon == R.string.Naver) {
                                        loadScript(String.format(Locale.US, "var i=%d;if(typeof(oViewer)!='undefined'){if(i<oViewer._oFlicking.getTotalContents())oViewer._oFlicking.moveTo(i);}else if(i<SmarttoonViewer.getInstance()[0]._aCutData.length){SmarttoonViewer.getInstance()[0]._move(i+1);}", v));
                                    }
                                    // Returning here skips scan(), since cut mode never uses
                                    // nextSepY.
                                    return;
                                } else if (v > scanPadding) {
                                    view.setScrollY(v);
                                }
                            } else {
                                // On a list page, asks the database for the last episode read in
                                // that list and shows it as a notice with its two returned
                                // strings.
                                String[] rst = dbman.getLastEpisode(listID);
                                if (rst != null) {
                                    ((MainActivity) mCtx).noticeLastEpisode(rst[0], rst[1]);
                                }
                            }
                        }
                        // Unrecognized pages are scanned too, so panel stepping works on any page
                        // that is not home.
                        scan();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                resetScan();
                // After a load error, the step falls back to slightly less than one screen (10
                // pixels short).
                nextSepY = view.getHeight() - 10;
            }
        });

        // When the finger lifts and no scroll motion is in progress, rescans and saves the episode
        // position; returning false leaves the event to WebView's own handling.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isTouching = false;
                        if (!isScrolling) {
                            scan();
                            if (isEpisode != null && isEpisode) {
                                dbman.updateEpisodeScroll(episodeID, getScrollY());
                            }
                        }
                        break;
                }
                return false;
            }
        });
        super.addJavascriptInterface(new JSBridge(), "AndroidBridge");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String str) {
        if (str == null) return null;
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Marks the touch as started; the touch listener clears the flag on up or cancel, and
     * onScrollChanged scans only while it is false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
        }

        return super.onInterceptTouchEvent(e);
    }

    /**
     * Content height times scaleY times density, in pixels: 2000 × 1.0 × 3.0 gives 6000.
     */
    int getYMax() {
        return (int) (getContentHeight() * getScaleY() * density);
    }

    @Override
    public void onScrollChanged(int x, int y, int ox, int oy) {
        super.onScrollChanged(x, y, ox, oy);
        // Movement of more than 1 pixel counts as scrolling only between the edges, so reaching
        // the top or the bottom counts as settled and triggers a scan and a save.
        isScrolling = Math.abs(oy - y) > 1 && y > 0 && y < getYMax();
        if (!isScrolling && !isTouching) {
            scan();
            if (isEpisode != null && isEpisode) {
                dbman.updateEpisodeScroll(episodeID, y);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A new width or height changes the bitmap size and the gap search, so the boundary is
        // computed again.
        scan();
    }

    void resetIsBack() {
        isBack = false;
    }

    /**
     * Back navigation does not go through loadUrl, so the previous entry's original URL is read
     * from a copy of the history before stepping back, and parseUrl is called with it by hand.
     */
    @Override
    public void goBack() {
        String url = null;
        WebBackForwardList l = super.copyBackForwardList();
        int i = l.getCurrentIndex();
        if (i > 0) {
            url = l.getItemAtIndex(i - 1).getOriginalUrl();
        }
        super.goBack();
        // One site's landing URL is skipped with a second goBack, and the URL two entries back is
        // parsed instead, or nothing when it does not exist.
        if (url != null && url.startsWith("https://www.pikicast.com/#!/menu=landing&")) {
            super.goBack();
            url = i > 1 ? l.getItemAtIndex(i - 2).getOriginalUrl() : null;
        }
        // Set before parseUrl so that returning shows no ad and does not overwrite the episode
        // title.
        isBack = true;
        if (url != null){
            parseUrl(url);
        }
    }

    /**
     * Returns false on the home page, true in cut mode, and false when the view has no size or the
     * screen already reaches the content end; otherwise it starts a worker and returns true.
     * scrollToNextCut passes this result on, so true means there is more to step through.
     */
    private boolean scan() {
        if (isHome) return false;
        if (cutToon != 0) return true;

        final int sy = getScrollY();
        final int h = getHeight();
        final int w = getWidth();
        final int ch = getYMax();
        // With ch = 6000, h = 1800 and sy = 4300, sy + h = 6100 ≥ 6000, so no worker starts and
        // nextSepY becomes eos = 4200.
        final int eos = ch - h; // endOfScroll

        if (h == 0 || w == 0 || ch == 0) return false;
        else if (sy + h >= ch) nextSepY = eos;
        else {
            // An earlier worker still sleeping or waiting on the draw is interrupted, so a burst
            // of calls ends with one worker.
            Thread t = scanner;
            if (t != null && t.isAlive()) {
                t.interrupt();
            }
            final WebtoonWebView webView = this;
            (scanner = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 100 ms pause lets a following call interrupt this worker before it
                        // does any drawing.
                        Thread.sleep(100);

                        final boolean[] recvFlags = { false };
                        Thread.sleep(1);
                        // Covers up to 2.5 screens below the current position, but never past the
                        // content end: h = 1800 gives 4500 rows, cut to 3000 when ch - sy = 3000.
                        int bh = Math.min((int)(h * 2.5), ch - sy);
                        int bw = w - scanPadding * 2;
                        // 16-bit RGB_565 is enough to tell uniform rows from drawn ones.
                        final Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
                        int readCnt = 0;
                        // Drawing the view has to happen on the UI thread, so it is posted there
                        // while this thread polls recvFlags; the vertical translate aims the
                        // capture at the current scroll position and is undone afterwards.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                mCanvas.setBitmap(b);
                                mCanvas.translate(0, -sy);
                                webView.draw(mCanvas);
                                mCanvas.translate(0, sy);
                                recvFlags[0] = true;
                            }
                        });
                        // Polls every millisecond, giving up after roughly 2000 tries.
                        do {
                            if (recvFlags[0]) {
                                nextSepY = scanBmp(b, bw, h);
                                b.recycle();
                                break;
                            } else Thread.sleep(1);
                        } while (++readCnt <= 2000);
                        // On timeout the step falls back to one full screen height.
                        if (readCnt > 2000) {
                            Log.e(logName, "draw wait is being too long");
                            webView.nextSepY = h;
                            return;
                        }
                    } catch (InterruptedException e) {}
                    // Clears the field only if no newer worker has replaced this one.
                    if (scanner == Thread.currentThread()) scanner = null;
                }
            })).start();
            return true;
        }
        return false;
    }

    /**
     * Classifies rows as filled or blank with scanLine and returns the step, measured from the top
     * of the captured bitmap; h - 10 is the fallback when no pattern is found.
     */
    private int scanBmp(Bitmap b, int w, int h) {
        int bh = b.getHeight();
        int c = w / 2;
        int l = (int) (w * scanDetail);
        boolean isLastFilled;
        int cnt = 0;
        // Starting at h/3, looks for three consecutive filled rows after a blank one, stopping
        // before h - 10. With blank row 700 and filled rows 701 to 703, cnt reaches 3 at y = 703,
        // and 701 is returned, the first row of the new panel.
        if (scrollStandard) {
            int t = h / 3;
            isLastFilled = scanLine(b, w, l, c, t) || scanLine(b, w, l, c, t + 1);
            for (int y = t + 2; y < h - 10; y++) {
                boolean isThisFilled = scanLine(b, w, l, c, y);
                if (!isLastFilled && isThisFilled) {
                    if (++cnt < 3) continue;
                    return y - 2;
                } else if (!isLastFilled && !isThisFilled) {
                    cnt = 0;
                } else if (isLastFilled && !isThisFilled) {
                    isLastFilled = isThisFilled;
                }
            }
        } else {
            // If content crosses the bottom edge, it walks upward looking for three consecutive
            // blank rows: blank rows at 1500, 1499 and 1498 give 1496. If none are found, it steps
            // h - 10.
            if (scanLine(b, w, l, c, h) || scanLine(b, w, l, c, h - 1)) {
                for (int y = h - 1; y > 4; y--) {
                    if (!scanLine(b, w, l, c, y)) {
                        if (++cnt < 3) continue;
                        return y - 2;
                    }
                    cnt = 0;
                }
                return h - 10;
            }
            // When the bottom edge is blank, it walks down past the screen for two consecutive
            // filled rows: filled rows at 2000 and 2001 give 1994.
            for (int y = h + 1; y < bh; y++) {
                if (scanLine(b, w, l, c, y)) {
                    if (++cnt < 2) continue;
                    return y - 7;
                }
                cnt = 0;
            }
        }
        // just go to the next eos of screen
        return h - 10;
    }

    /**
     * Counts pixels on row y that differ from the center pixel, first walking left from c - 1 to
     * column 1, then right to w - 1, with one count shared by both sides. The row is filled as
     * soon as the count passes l, so a row of one flat color is blank.
     */
    private boolean scanLine(Bitmap b, int w, int l, int c, int y) {
        int center = b.getPixel(c, y);
        int cnt = 0;
        int x = c - 1;
        while (x > 0) {
            if (_scanLine(center, b.getPixel(x, y))) {
                cnt++;
                if (cnt > l) {
                    return true;
                }
            }
            x--;
        }
        x = c + 1;
        while (x < w) {
            if (_scanLine(center, b.getPixel(x, y))) {
                cnt++;
                if (cnt > l) {
                    return true;
                }
            }
            x++;
        }
        return false;
    }

    /**
     * A pixel counts as different only when all three channels differ from the reference (red and
     * blue by more than 2, green by more than 3); a change in one channel alone is ignored.
     */
    private boolean _scanLine(int c, int t) {
        return Math.abs(Color.red(c) - Color.red(t)) > 2 &&
                Math.abs(Color.green(c) - Color.green(t)) > 3 &&
                Math.abs(Color.blue(c) - Color.blue(t)) > 2 ;
    }

    /**
     * Called on page start and on load errors so that a worker for the previous page is
     * interrupted during its sleeps and the field is released.
     */
    private void resetScan() {
        Thread t = scanner;
        if (t != null) {
            if (t.isAlive()) {
                t.interrupt();
            }
            scanner = null;
        }
    }

    /**
     * Goes through the overridden loadUrl, whose javascript: check keeps the script out of
     * parseUrl.
     */
    private void loadScript(String str) {
        loadUrl("javascript:" + str);
    }

    /**
     * In cut mode, sends the site's next-cut command only while cutToonCurrent < cutToonSize - 1,
     * and returns false at the last cut. Otherwise it scrolls by nextSepY, saves the position for
     * episodes and starts a new scan.
     */
    boolean scrollToNextCut() {
        if (cutToon != 0) {
            if (cutToonCurrent < cutToonSize - 1) {
                switch (cutToon) {
                    case R.string.Daum:
                        loadScript("$$('.layer_btns .btn_next')[0].click();");
                        break;
                    case R.string.Naver:
                        // For one viewer, the script reports the index before moving; for the
                        // other, it reports the preloader position after moving.
                        String s = "if(typeof(oViewer)!='undefined'){" +
                                "AndroidBridge.reportCutToonCurrent(oViewer._oFlicking.getContentIndex()+1);" +
                                "oViewer._oFlicking.moveNext();" +
                                "}else{" +
                                "var v = SmarttoonViewer.getInstance()[0];" +
                                "v._moveNextCut();" +
                                "AndroidBridge.reportCutToonCurrent(v._oPreloader.getPosition()-1);}";
                        loadScript(s);
                        break;
                }
                return true;
            }
        } else {
            // scrollY 3000 plus nextSepY 1496 scrolls to 4496.
            int ny = getScrollY() + nextSepY;
            setScrollY(ny);
            if (isEpisode != null && isEpisode) {
                dbman.updateEpisodeScroll(episodeID, ny);
            }
            return scan();
        }
        return false;
    }

    /**
     * Exposed to page JavaScript as AndroidBridge. These methods run on a WebView background
     * thread, not on the UI thread, which is why the ones that load URLs post their work to the
     * view.
     */
    private class JSBridge {
        @JavascriptInterface
        public void reportCutToonTotal(int cutCnt) {
            cutToonSize = cutCnt;
        }
        @JavascriptInterface
        public void reportCutToonCurrent(int current) {
            // The cut index is saved as the episode's scroll value, so getLastEpisodeScroll
            // returns a cut index for cut-viewer pages.
            dbman.updateEpisodeScroll(episodeID, cutToonCurrent = current);
        }
        /**
         * When the page says its cut viewer is visible, stops any scan, zeroes the step and
         * switches into cut mode under the given site id.
         */
        @JavascriptInterface
        public void checkCuttoon(boolean is, int id) {
            if (is) {
                Thread t = scanner;
                if ((t != null && t.isAlive())) {
                    t.interrupt();
                    scanner = null;
                }
                nextSepY = 0;
                cutToon = id;
                switch (cutToon) {
                    case R.string.Daum:
                        cutToonSize = 999;
                        // The total is unknown for this site, so cutToonSize is 999. The saved
                        // position is replayed by clicking "next" that many times on the UI
                        // thread, then click listeners keep _p as the current cut and report it.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < dbman.getLastEpisodeScroll(episodeID); i++) {
                                    loadScript("$$('.layer_btns .btn_next')[0].click();");
                                }
                                loadScript("var _p=0;daum.addEvent($$('.layer_btns .btn_next')[0], 'click', function(e){AndroidBridge.reportCutToonCurrent(++_p)});");
                                loadScript("daum.addEvent($$('.layer_btns .btn_pre')[0], 'click', function(e){AndroidBridge.reportCutToonCurrent((p=--_p>0?_p:0))});");
                            }
                        });
                        break;
                }
            }
        }
        /**
         * Looks up a saved entry by id and, on the UI thread, sets listID from it before loadUrl,
         * so that a following episode insert gets this parent.
         */
        @JavascriptInterface
        public void loadHistory(long id) {
            final Pair<String,Long> h;
            if ((h = dbman.getHistory(id)) != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listID = h.second;
                        loadUrl(h.first);
                    }
                });
            }
        }
        @JavascriptInterface
        public void saveSettings(String d) {
            // Settings are accepted only while the home page is showing.
            if (isHome) {
                SharedPreferences.Editor e = ((MainActivity)mCtx).msp.edit();
                JsonReader js = new JsonReader(new StringReader(d));
                try {
                    js.beginObject();
                    while (js.hasNext()) {
                        String n = js.nextName();
                        // The scroll period is stored and applied only when it is in the range 2
                        // to 30.
                        if (n.equals("auto_scroll_period")) {
                            int v = js.nextInt();
                            if (v >= 2 && v <= 30) {
                                ((MainActivity)mCtx).autoScrollPeriod = v;
                                e.putInt(n, v);
                            }
                        } else if (n.equals("scroll_standard")) {
                            // This flag arrives as a string and takes effect on scanning right
                            // away.
                            e.putBoolean(n, scrollStandard = Boolean.parseBoolean(js.nextString()));
                        } else if (n.equals("fab_side")) {
                            // The value that setFabSide returns is what gets stored.
                            e.putBoolean(n, ((MainActivity)mCtx).setFabSide(js.nextBoolean()));
                        }
                    }
                    // commit() writes the preferences synchronously on the bridge thread.
                    e.commit();
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }
        @JavascriptInterface
        public void reportTitle(String t) {
            dbman.updateEpisodeTitle(null, episodeID, t);
        }
    }
}
