// Stand-in for BoomMenu's OnBMClickListener (not served by any registry).
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
