// Stand-in for BoomMenu's ButtonPlaceEnum (not served by any registry): how the opened boom
// buttons are placed.
package com.nightonke.boommenu.BoomButtons;

public enum ButtonPlaceEnum {
    HAM_1,
    HAM_2
}
