// Stand-in for BoomMenu's PiecePlaceEnum (not served by any registry): how many pieces the
// closed button shows, one for each boom button.
package com.nightonke.boommenu.Piece;

public enum PiecePlaceEnum {
    HAM_1(1),
    HAM_2(2);

    private final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }

    public int pieceNumber() {
        return pieceNumber;
    }
}
