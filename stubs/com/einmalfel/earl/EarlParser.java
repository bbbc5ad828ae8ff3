// Stand-in for Earl's EarlParser (not served by any registry): reads an RSS 2.0 or Atom feed
// from a stream with the platform's XmlPullParser. Bad XML throws XmlPullParserException (or
// IOException from the stream); a document whose root is neither rss nor feed throws
// DataFormatException.
package com.einmalfel.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

/**
 * Walks the stream once with a namespace-aware pull parser, taking the first title and the items
 * that sit at channel depth. For Atom, those are the root's children; for RSS they are two levels
 * down, under channel. Parsing stops early once maxItems items are read. Each item reader consumes
 * its element up to the end tag. It takes a picture from an image enclosure first, then
 * media:content, then media:thumbnail. Atom entries fall back from published to updated. Dates
 * that match no accepted form are left null rather than thrown.
 */
public class EarlParser {
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String[] RFC822 = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm Z"
    };
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)[Tt ](\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?([Zz]|([+-])(\\d\\d):?(\\d\\d))");

    // maxItems 0 reads every item.
    public static Feed parseOrThrow(InputStream in, int maxItems)
            throws XmlPullParserException, IOException, DataFormatException {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        int event = p.getEventType();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = p.next();
        }
        if (event != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("no root element");
        }
        boolean atom;
        if ("rss".equals(p.getName())) {
            atom = false;
        } else if ("feed".equals(p.getName())) {
            atom = true;
        } else {
            throw new DataFormatException("neither an RSS nor an Atom feed: <" + p.getName() + ">");
        }
        Feed feed = new Feed();
        int rootDepth = p.getDepth();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            boolean inChannel = p.getDepth() == rootDepth + (atom ? 1 : 2);
            if (inChannel && "title".equals(name) && feed.title == null) {
                feed.title = readText(p);
            } else if (inChannel && (atom ? "entry" : "item").equals(name)) {
                feed.items.add(atom ? readAtomEntry(p) : readRssItem(p));
                if (maxItems > 0 && feed.items.size() >= maxItems) {
                    break;
                }
            }
        }
        return feed;
    }

    private static Item readRssItem(XmlPullParser p) throws XmlPullParserException, IOException {
        Item item = new Item();
        String enclosure = null, content = null, thumbnail = null;
        int depth = p.getDepth();
        while (next(p, depth)) {
            String name = p.getName(), ns = p.getNamespace();
            // media elements may sit in a media:group; the others are the item's own children
            if (p.getDepth() != depth + 1 && !MEDIA_NS.equals(ns)) {
                continue;
            }
            if (ns.isEmpty() && "title".equals(name)) {
                item.title = readText(p);
            } else if (ns.isEmpty() && "link".equals(name)) {
                item.link = readText(p).trim();
            } else if (ns.isEmpty() && "pubDate".equals(name)) {
                item.publicationDate = parseRfc822(readText(p));
            } else if (ns.isEmpty() && "enclosure".equals(name) && isImage(p.getAttributeValue(null, "type"))) {
                enclosure = p.getAttributeValue(null, "url");
            } else if (MEDIA_NS.equals(ns) && "content".equals(name) && isImage(p.getAttributeValue(null, "type"))) {
                content = p.getAttributeValue(null, "url");
            } else if (MEDIA_NS.equals(ns) && "thumbnail".equals(name)) {
                thumbnail = p.getAttributeValue(null, "url");
            }
        }
        item.imageLink = firstOf(enclosure, content, thumbnail);
        return item;
    }

    private static Item readAtomEntry(XmlPullParser p) throws XmlPullParserException, IOException {
        Item item = new Item();
        String enclosure = null, content = null, thumbnail = null;
        Date published = null, updated = null;
        int depth = p.getDepth();
        while (next(p, depth)) {
            String name = p.getName(), ns = p.getNamespace();
            // media elements may sit in a media:group; the others are the item's own children
            if (p.getDepth() != depth + 1 && !MEDIA_NS.equals(ns)) {
                continue;
            }
            if (MEDIA_NS.equals(ns)) {
                if ("content".equals(name) && isImage(p.getAttributeValue(null, "type"))) {
                    content = p.getAttributeValue(null, "url");
                } else if ("thumbnail".equals(name)) {
                    thumbnail = p.getAttributeValue(null, "url");
                }
            } else if ("title".equals(name)) {
                item.title = readText(p);
            } else if ("link".equals(name)) {
                String rel = p.getAttributeValue(null, "rel");
                if (rel == null || "alternate".equals(rel)) {
                    item.link = p.getAttributeValue(null, "href");
                } else if ("enclosure".equals(rel) && isImage(p.getAttributeValue(null, "type"))) {
                    enclosure = p.getAttributeValue(null, "href");
                }
            } else if ("published".equals(name)) {
                published = parseRfc3339(readText(p));
            } else if ("updated".equals(name)) {
                updated = parseRfc3339(readText(p));
            }
        }
        item.publicationDate = published != null ? published : updated;
        item.imageLink = firstOf(enclosure, content, thumbnail);
        return item;
    }

    // Moves to the next start tag inside the element opened at depth; false at its end.
    private static boolean next(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
            if (event == XmlPullParser.END_TAG && p.getDepth() == depth) {
                return false;
            }
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
    }

    // The text of the current element, nested markup included, leaving the parser on its end tag.
    private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        while (true) {
            int event = p.next();
            if (event == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (event == XmlPullParser.END_TAG && p.getDepth() == depth) {
                return sb.toString();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }

    private static boolean isImage(String type) {
        return type == null || type.startsWith("image/");
    }

    private static String firstOf(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static Date parseRfc822(String s) {
        for (String pattern : RFC822) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static Date parseRfc3339(String s) {
        Matcher m = RFC3339.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long millis = c.getTimeInMillis();
        if (m.group(7) != null) {
            millis += Math.round(Double.parseDouble("0" + m.group(7)) * 1000);
        }
        if (m.group(9) != null) {
            long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
            millis -= "+".equals(m.group(9)) ? offset : -offset;
        }
        return new Date(millis);
    }
}
