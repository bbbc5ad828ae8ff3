package zenvavia.com.wargakita1.previewurl;

import android.widget.LinearLayout;

/**
 * Told by TextCrawler.makePreview, on the main thread: onPre before the fetch, onPos with the
 * layout and uid passed in and what was found; isNull is true when the text held no URL or the
 * page could not be read.
 */
public interface LinkPreviewCallback {
    void onPre();

    void onPos(LinearLayout layout, String uid, SourceContent sourceContent, boolean isNull);
}
