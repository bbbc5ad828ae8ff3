// Stand-in for BoomMenu's BoomButton (not served by any registry): one opened button of a
// BoomMenuButton, which calls its listener with its index when it is tapped.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class BoomButton extends LinearLayout {
    private final int index;
    private final OnBMClickListener listener;

    protected BoomButton(Context context, int index, OnBMClickListener listener) {
        super(context);
        this.index = index;
        this.listener = listener;
    }

    // Called by BoomMenuButton when this button is tapped.
    public void onBoomButtonClick() {
        if (listener != null) {
            listener.onBoomButtonClick(index);
        }
    }
}
