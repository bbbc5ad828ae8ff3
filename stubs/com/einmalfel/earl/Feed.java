// Stand-in for Earl's Feed (not served by any registry): an RSS 2.0 channel or Atom feed as
// EarlParser reads it.
package com.einmalfel.earl;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    String title;
    final List<Item> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public List<Item> getItems() {
        return items;
    }
}
