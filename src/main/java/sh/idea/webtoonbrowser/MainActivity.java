/*
 * Hosts the webtoon browser: it inflates the layout, applies the settings saved in the activity's
 * private preferences to the web view and the next-cut button, then loads the web view's home URL.
 * A tap on the next-cut button scrolls one cut. A long press toggles a loop on the main Handler
 * that re-posts itself every autoScrollPeriod seconds while scrollToNextCut returns true. The
 * package-visible methods below let other code hide or show the button, move it to either side,
 * and show or dismiss the last-episode notice. Back leaves the app only from the home page.
 */
package sh.idea.webtoonbrowser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {
    /**
     * Activity-private preferences holding auto_scroll_period, scroll_standard and fab_side; tests
     * reach the same file under the name "MainActivity".
     */
    SharedPreferences msp;
    /**
     * Seconds between auto-scroll steps; it stays 5 unless the preferences hold
     * auto_scroll_period.
     */
    int autoScrollPeriod = 5;
    InterstitialAd mInterstitialAd;
    private WebtoonWebView mWebView;
    private Button mFab;
    private TextView mNotice;
    private final Handler mHandler = new Handler();
    /**
     * True while an autoScroll step is pending; a long press flips it, and run() clears it when
     * scrollToNextCut returns false.
     */
    private boolean isAutoScrolling = false;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // The result is stored so that, once the loop stops by itself, the next long press
            // flips false to true and starts a new loop; otherwise it would take two presses.
            if ((isAutoScrolling = mWebView.scrollToNextCut())) {
                // Delay in milliseconds, for example 5 * 1000L = 5000.
                mHandler.postDelayed(this, autoScrollPeriod * 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be found before the settings below are applied, since those calls use
        // them.
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        mFab = findViewById(R.id.next_cut);
        mNotice = findViewById(R.id.notice_last_episode);

        msp = getPreferences(MODE_PRIVATE);
        // The current field value serves as the default, so a missing key keeps 5.
        autoScrollPeriod = msp.getInt("auto_scroll_period", autoScrollPeriod);
        mWebView.setScrollStandard(msp.getBoolean("scroll_standard", false));
        // Already on the UI thread here, so runOnUiThread applies the side at once.
        setFabSide(msp.getBoolean("fab_side", false));
        mInterstitialAd = new InterstitialAd(this);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single step; it neither reads nor changes isAutoScrolling.
                mWebView.scrollToNextCut();
            }
        });
        mFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Any pending step is removed first, so turning the loop on never leaves two
                // chains posted, and turning it off needs nothing more.
                mHandler.removeCallbacks(autoScroll);
                // Turning the loop on posts the first step one full period later rather than
                // scrolling at once.
                if ((isAutoScrolling = !isAutoScrolling)) {
                    mHandler.postDelayed(autoScroll, autoScrollPeriod * 1000L);
                }
                // Returning true consumes the long press, so the click listener does not also take
                // a step.
                return true;
            }
        });
        mWebView.loadUrl(mWebView.homeUrl);
    }

    @Override
    public void onBackPressed() {
        // At home, the default back behaviour finishes the activity.
        if (mWebView.getIsHome()) {
            super.onBackPressed();
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Once the web history is used up away from home, back returns to the home page
            // instead of leaving.
            mWebView.loadUrl(mWebView.homeUrl);
        }
    }

    void hideFab() {
        mFab.setVisibility(View.GONE);
    }

    void showFab() {
        mFab.setVisibility(View.VISIBLE);
    }

    // true puts the next-cut button on the left, false on the right
    boolean setFabSide(final boolean left) {
        // runOnUiThread makes this callable from any thread; the argument is returned at once,
        // which may be before the gravity change has run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast needs the button's parent to be a FrameLayout.
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mFab.getLayoutParams();
                p.gravity = Gravity.BOTTOM | (left ? Gravity.LEFT : Gravity.RIGHT);
                mFab.setLayoutParams(p);
            }
        });
        return left;
    }

    void noticeLastEpisode(final String url, String title) {
        // Falls back to the URL when no title is known.
        mNotice.setText(title != null ? title : url);
        // Each call replaces the listener, so a click opens the most recently noticed URL.
        mNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.resetIsBack();
                mWebView.loadUrl(url);
            }
        });
        mNotice.setVisibility(View.VISIBLE);
    }

    void dismissNoticeLastEpisode() {
        mNotice.setVisibility(View.GONE);
    }
}
