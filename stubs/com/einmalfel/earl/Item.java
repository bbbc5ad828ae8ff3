// Stand-in for Earl's Item (not served by any registry): an RSS 2.0 item or Atom entry as
// EarlParser reads it.
package com.einmalfel.earl;

import java.util.Date;

public class Item {
    String title;
    String link;
    Date publicationDate;
    String imageLink;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    // null when the item gives no date or one that does not parse
    public Date getPublicationDate() {
        return publicationDate;
    }

    // the item's image (enclosure, media:content or media:thumbnail), or null
    public String getImageLink() {
        return imageLink;
    }
}
