/*
 * Builds a link preview asynchronously. makePreview gives each call a fresh token stored in
 * current, reports onPre at once, picks the URL with FindUrl and crawls it on a new thread. Crawl
 * follows redirects by hand, reads the body with ReadAll and fills a SourceContent through Parse,
 * which uses Attrs, First, AddImage and Resolve to pull values out of tags. The result is posted
 * to the main looper and reaches onPos only if the token is still current, so a later makePreview
 * or a cancel silences every earlier call.
 */
package zenvavia.com.wargakita1.previewurl;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a link preview: finds the first URL in a text, fetches that page off the main thread and
 * reads its title, description, images and canonical URL from the HTML.
 */
public class TextCrawler {
    private static final Pattern URL_IN_TEXT = Pattern.compile("(?i)(https?://|www\\.)[^\\s<>\"']+");
    private static final Pattern META = Pattern.compile("(?is)<meta\\s[^>]*>");
    private static final Pattern LINK = Pattern.compile("(?is)<link\\s[^>]*>");
    private static final Pattern IMG = Pattern.compile("(?is)<img\\s[^>]*>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /**
     * An attribute name followed by a double-quoted, single-quoted or bare value, captured in
     * groups 3, 4 and 5 in that order.
     */
    private static final Pattern ATTR = Pattern.compile("(?s)([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * A header such as text/html; charset=ISO-8859-1 yields ISO-8859-1 in group 1.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([\\w-]+)");
    /**
     * Hops allowed after the first request, so Crawl makes at most six requests before giving up
     * with null.
     */
    private static final int MAX_REDIRECTS = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // The fetch whose result may still be delivered; cancel() clears it.
    private volatile Object current;
    /**
     * The connection Crawl has open, set per hop and cleared in its finally block; volatile
     * because cancel reads it from the main thread.
     */
    private volatile HttpURLConnection conn;

    public void makePreview(final LinearLayout layout, final String uid, final LinkPreviewCallback callback, String text) {
        // Comparing this object with current later tells whether this call is still the latest
        // one.
        final Object token = new Object();
        current = token;
        callback.onPre();
        // A text with no URL still goes through the thread and gets onPos with isNull true.
        final String url = FindUrl(text);
        new Thread() {
            @Override
            public void run() {
                SourceContent sc = null;
                if (url != null) {
                    try {
                        sc = Crawl(url, token);
                    } catch (Exception e) {
                        sc = null;
                    }
                }
                final SourceContent result = sc;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing current after the check means each call is answered at most
                        // once.
                        if (current != token) return;
                        current = null;
                        // Receivers get an empty SourceContent rather than null when nothing was
                        // found.
                        callback.onPos(layout, uid, result == null ? new SourceContent() : result, result == null);
                    }
                });
            }
        }.start();
    }

    /**
     * Any pending result is then dropped, and a blocked read on the open connection fails at once.
     */
    public void cancel() {
        current = null;
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
    }

    // The first http(s) or www. address in text, without trailing punctuation; null if none.
    private static String FindUrl(String text) {
        if (text == null) return null;
        Matcher m = URL_IN_TEXT.matcher(text);
        if (!m.find()) return null;
        String url = m.group().replaceAll("[.,;:!?)\\]]+$", "");
        return url.toLowerCase().startsWith("www.") ? "http://" + url : url;
    }

    private SourceContent Crawl(String url, Object token) throws Exception {
        // Once the call is cancelled or replaced, no further hop is made and null is returned.
        for (int i = 0; i <= MAX_REDIRECTS && current == token; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            conn = c;
            try {
                // Redirects are followed here, so that http to https ones are followed too.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                // A 3xx without a Location header falls through to the status check below and
                // yields null.
                if (code >= 300 && code < 400 && location != null) {
                    // Location may be relative, so it is resolved against the URL just requested.
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (code < 200 || code >= 300) return null;
                SourceContent sc = new SourceContent();
                sc.finalUrl = url;
                String type = c.getContentType() == null ? "" : c.getContentType();
                // A direct image link becomes a preview with that single image and empty texts.
                if (type.startsWith("image/")) {
                    sc.images.add(url);
                } else {
                    Matcher cm = CHARSET.matcher(type);
                    Parse(ReadAll(c.getInputStream(), cm.find() ? cm.group(1) : "UTF-8"), sc);
                }
                return sc;
            } finally {
                // Runs on every exit, including continue, so each hop's connection is closed
                // before the next opens.
                c.disconnect();
                conn = null;
            }
        }
        return null;
    }

    private static String ReadAll(InputStream in, String charset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString(charset);
    }

    // og: tags first, then twitter: tags, then the plain HTML ones.
    private static void Parse(String html, SourceContent sc) {
        Map<String, String> meta = new HashMap<String, String>();
        Matcher m = META.matcher(html);
        while (m.find()) {
            Map<String, String> a = Attrs(m.group());
            // property wins over name; keys are lower-cased and the first tag with a given key
            // keeps it.
            String key = a.containsKey("property") ? a.get("property") : a.get("name");
            if (key != null && a.get("content") != null && !meta.containsKey(key.toLowerCase()))
                meta.put(key.toLowerCase(), a.get("content"));
        }
        Matcher t = TITLE.matcher(html);
        sc.title = First(meta.get("og:title"), meta.get("twitter:title"), t.find() ? t.group(1) : null);
        sc.description = First(meta.get("og:description"), meta.get("twitter:description"), meta.get("description"));

        String canonical = null;
        m = LINK.matcher(html);
        // Only the first link with rel canonical counts.
        while (m.find() && canonical == null) {
            Map<String, String> a = Attrs(m.group());
            if ("canonical".equalsIgnoreCase(a.get("rel"))) canonical = a.get("href");
        }
        // Falls back to og:url and then the final URL, and a relative href is made absolute
        // against the final URL.
        sc.cannonicalUrl = Resolve(sc.finalUrl, First(canonical, meta.get("og:url"), sc.finalUrl));

        // The call order sets priority: og, then twitter, then img tags in page order, with
        // duplicates skipped.
        AddImage(sc, meta.get("og:image"));
        AddImage(sc, meta.get("twitter:image"));
        AddImage(sc, meta.get("twitter:image:src"));
        m = IMG.matcher(html);
        while (m.find()) AddImage(sc, Attrs(m.group()).get("src"));
    }

    private static Map<String, String> Attrs(String tag) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            // A later attribute with the same name overwrites an earlier one.
            String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            a.put(m.group(1).toLowerCase(), v);
        }
        return a;
    }

    // The first value that is not blank, with HTML entities decoded; "" if none.
    private static String First(String... values) {
        for (String v : values) {
            // fromHtml decodes entities and drops markup, so "Tom &amp; Jerry" becomes "Tom &
            // Jerry".
            if (v != null && !v.trim().isEmpty()) return Html.fromHtml(v).toString().trim();
        }
        return "";
    }

    private static void AddImage(SourceContent sc, String src) {
        if (src == null || src.trim().isEmpty()) return;
        String url = Resolve(sc.finalUrl, Html.fromHtml(src).toString().trim());
        // Only results starting with "http" are kept, which leaves out data: and other schemes.
        if (url != null && url.startsWith("http") && !sc.images.contains(url)) sc.images.add(url);
    }

    private static String Resolve(String base, String href) {
        try {
            // If base and href cannot form a URL, href is returned unchanged.
            return new URL(new URL(base), href).toString();
        } catch (Exception e) {
            return href;
        }
    }
}
