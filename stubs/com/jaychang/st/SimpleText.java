// Stand-in for SimpleText (not served by any registry): a spannable text whose ranges between
// two markers can be selected and then made bold. The markers stay in the text.
package com.jaychang.st;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class SimpleText extends SpannableString {
    private final List<int[]> selected = new ArrayList<>();

    private SimpleText(CharSequence text) {
        super(text);
    }

    public static SimpleText from(CharSequence text) {
        return new SimpleText(text);
    }

    // Selects the text between each start marker and the next end marker after it.
    public SimpleText between(String startText, String endText) {
        selected.clear();
        String s = toString();
        int from = 0;
        while (true) {
            int start = s.indexOf(startText, from);
            if (start < 0) {
                break;
            }
            start += startText.length();
            int end = s.indexOf(endText, start);
            if (end < 0) {
                break;
            }
            selected.add(new int[]{start, end});
            from = end + endText.length();
        }
        return this;
    }

    public SimpleText bold() {
        for (int[] range : selected) {
            setSpan(new StyleSpan(Typeface.BOLD), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
