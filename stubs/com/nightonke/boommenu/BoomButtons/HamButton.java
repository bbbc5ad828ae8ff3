// Stand-in for BoomMenu's HamButton (not served by any registry): a wide opened button with an
// image and a text (and a sub text) side by side, on its colour; made by its Builder.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HamButton extends BoomButton {

    private HamButton(Context context, int index, Builder b) {
        super(context, index, b.listener);
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        if (b.normalColorRes != 0) {
            setBackgroundColor(ContextCompat.getColor(context, b.normalColorRes));
        }
        setClickable(true);

        ImageView image = new ImageView(context);
        StateListDrawable states = new StateListDrawable();
        if (b.highlightedImageRes != 0) {
            states.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, b.highlightedImageRes));
        }
        if (b.normalImageRes != 0) {
            states.addState(new int[]{}, ContextCompat.getDrawable(context, b.normalImageRes));
        }
        image.setImageDrawable(states);
        image.setDuplicateParentStateEnabled(true);
        image.setPadding(b.imagePadding.left, b.imagePadding.top, b.imagePadding.right, b.imagePadding.bottom);
        LayoutParams ilp = new LayoutParams(b.imageRect.width(), b.imageRect.height());
        ilp.setMargins(b.imageRect.left, b.imageRect.top, 0, b.imageRect.top);
        addView(image, ilp);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(b.textPadding.left, b.textPadding.top, b.textPadding.right, b.textPadding.bottom);
        texts.addView(text(context, b, b.normalText, b.textSize));
        if (b.containsSubText) {
            texts.addView(text(context, b, b.subNormalText, b.textSize * 3 / 4));
        }
        LayoutParams tlp = new LayoutParams(b.textRect.width(), LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = Math.max(0, b.textRect.left - b.imageRect.right);
        addView(texts, tlp);
    }

    private static TextView text(Context context, Builder b, String s, int sizeSp) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setGravity(b.textGravity);
        tv.setMaxLines(b.maxLines);
        tv.setEllipsize(b.ellipsize);
        return tv;
    }

    public static class Builder {
        private int normalImageRes;
        private int highlightedImageRes;
        private int normalColorRes;
        private Rect imageRect = new Rect(0, 0, 0, 0);
        private Rect imagePadding = new Rect(0, 0, 0, 0);
        private Rect textRect = new Rect(0, 0, 0, 0);
        private Rect textPadding = new Rect(0, 0, 0, 0);
        private int textGravity = android.view.Gravity.START;
        private String normalText;
        private String subNormalText;
        private boolean containsSubText = true;
        private int maxLines = 1;
        private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        private int textSize = 15;
        private OnBMClickListener listener;

        public Builder normalImageRes(int res) {
            normalImageRes = res;
            return this;
        }

        public Builder highlightedImageRes(int res) {
            highlightedImageRes = res;
            return this;
        }

        // A colour resource.
        public Builder normalColorRes(int res) {
            normalColorRes = res;
            return this;
        }

        // Rects in pixels, within the button.
        public Builder imageRect(Rect rect) {
            imageRect = rect;
            return this;
        }

        public Builder imagePadding(Rect padding) {
            imagePadding = padding;
            return this;
        }

        public Builder textRect(Rect rect) {
            textRect = rect;
            return this;
        }

        public Builder textPadding(Rect padding) {
            textPadding = padding;
            return this;
        }

        public Builder textGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Builder normalText(String text) {
            normalText = text;
            return this;
        }

        public Builder subNormalText(String text) {
            subNormalText = text;
            return this;
        }

        public Builder containsSubText(boolean contains) {
            containsSubText = contains;
            return this;
        }

        public Builder maxLines(int lines) {
            maxLines = lines;
            return this;
        }

        public Builder ellipsize(TextUtils.TruncateAt where) {
            ellipsize = where;
            return this;
        }

        // In sp.
        public Builder textSize(int size) {
            textSize = size;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        // Called by BoomMenuButton when it opens.
        public HamButton build(Context context, int index) {
            return new HamButton(context, index, this);
        }
    }
}
