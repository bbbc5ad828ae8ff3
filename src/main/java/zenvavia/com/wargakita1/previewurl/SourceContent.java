package zenvavia.com.wargakita1.previewurl;

import java.util.ArrayList;
import java.util.List;

/**
 * What TextCrawler found on a page. finalUrl is the address after redirects; texts are "" when
 * the page has none.
 */
public class SourceContent {
    String finalUrl = "";
    String title = "";
    String description = "";
    String cannonicalUrl = "";
    List<String> images = new ArrayList<String>();

    public String getFinalUrl() {
        return finalUrl;
    }

    public List<String> getImages() {
        return images;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCannonicalUrl() {
        return cannonicalUrl;
    }
}
