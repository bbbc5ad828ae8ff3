// Stand-in for BoomMenu's ButtonEnum (not served by any registry): the kind of boom buttons.
package com.nightonke.boommenu;

public enum ButtonEnum {
    Ham
}
