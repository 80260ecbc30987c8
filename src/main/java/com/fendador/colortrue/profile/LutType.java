/*
 * LUT layouts, each with a grid size, a point count and a black-point flag.
 */
package com.fendador.colortrue.profile;

enum LutType {
    E_LUT_TYPE_32_32(64, 1024, false),
    E_LUT_TYPE_45_45(64, 1024, false),
    E_LUT_TYPE_33_33(33, 1089, true);

    public int outputBits;
    public int inputBits;
    boolean hasBlackPoint;

    /**
     * Takes grid size before point count, the reverse of the field order; for E_LUT_TYPE_33_33, 33
     * × 33 = 1089.
     */
    LutType(int gridSize, int pointCount, boolean hasBlackPoint) {
        this.inputBits = gridSize;
        this.outputBits = pointCount;
        this.hasBlackPoint = hasBlackPoint;
    }
}
