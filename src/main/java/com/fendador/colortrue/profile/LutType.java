/*
 * LUT layouts, each with the width and height of its texture and a black-point flag.
 */
package com.fendador.colortrue.profile;

enum LutType {
    E_LUT_TYPE_32_32(64, 1024, false),
    E_LUT_TYPE_45_45(64, 1024, false),
    E_LUT_TYPE_33_33(33, 1089, true);

    public int textureWidth;
    public int textureHeight;
    boolean hasBlackPoint;

    /**
     * Takes the texture height before its width, the reverse of the field order; for
     * E_LUT_TYPE_33_33, 33 × 33 = 1089.
     */
    LutType(int textureHeight, int textureWidth, boolean hasBlackPoint) {
        this.textureHeight = textureHeight;
        this.textureWidth = textureWidth;
        this.hasBlackPoint = hasBlackPoint;
    }
}
