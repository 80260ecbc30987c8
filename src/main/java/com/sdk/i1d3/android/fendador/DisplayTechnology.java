/*
 * Lists display technologies with numeric values from 0 to 23, each equal to the constant's
 * ordinal. A static map is built from these values so that a number can be turned back into its
 * constant.
 */
package com.sdk.i1d3.android.fendador;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Display technologies, each with a numeric value that can be mapped back
 * to its constant.
 */
enum DisplayTechnology {

    DT_CMF(0), DT_CUSTOM(1), DT_CRT(2), DT_CCFL_IPS(3), DT_CCFL_VPA(4), DT_CCFL_TFT(5),
    DT_CCFL_WG_IPS(6), DT_CCFL_WG_VPA(7), DT_CCFL_WG_TFT(8), DT_LED_WHITE_IPS(9),
    DT_LED_WHITE_VPA(10), DT_LED_WHITE_TFT(11), DT_LED_RGB_IPS(12), DT_LED_RGB_VPA(13),
    DT_LED_RGB_TFT(14), DT_LED_OLED(15), DT_LED_AMOLED(16), DT_PLASMA(17), DT_RG_PHOSPHOR(18),
    DT_PROJ_RGB_WHEEL(19), DT_PROJ_RGBW_WHEEL(20), DT_PROJ_RGBCMY_WHEEL(21),
    DT_PROJ_GENERIC(22), DT_NUM_TECHNOLOGIES(23);
    private static final Map<Integer, DisplayTechnology> valueToTechnology = new HashMap<Integer, DisplayTechnology>();

    static {
        for (DisplayTechnology technology : EnumSet.allOf(DisplayTechnology.class)) {
            valueToTechnology.put(technology.getValue(), technology);
        }
    }

    private int value;

    DisplayTechnology(int value) {
        this.value = value;
    }

    /**
     * fromValue(17) returns DT_PLASMA. A value with no matching constant, such as 24 or -1,
     * returns null.
     */
    public static DisplayTechnology fromValue(int value) {
        return valueToTechnology.get(value);
    }

    public int getValue() {
        return value;
    }
}
