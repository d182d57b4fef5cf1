/*
 * The static fields serve every WebView at once, so a test sets contentHeight or title before the
 * page finishes and clear() resets them between tests. Each javascript: load is stored in call
 * order in scripts, and any other URL goes on to ShadowWebView.
 */
package sh.idea.webtoonbrowser;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric renders no page: this shadow keeps the scripts run on it and gives it a size, a content height and a title. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Script text with the "javascript:" prefix removed, oldest first.
     */
    static final List<String> scripts = new ArrayList<>();
    static int contentHeight;
    static String title;
    @RealObject
    private WebView page;

    static void clear() {
        scripts.clear();
        contentHeight = 0;
        title = null;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Only javascript: URLs are captured; other URLs go to ShadowWebView, which records them
        // as the last loaded URL.
        if (url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        } else {
            super.loadUrl(url);
        }
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Passes the frame to the WebView's superclass setFrame, so layout gives the view a real
        // width and height.
        return page.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected int getContentHeight() {
        // 0 after clear() until a test sets it.
        return contentHeight;
    }

    @Implementation
    @Override
    protected String getTitle() {
        // null after clear(); tests set it before opening an episode so the page reports that
        // title.
        return title;
    }
}
