package com.fendador.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ColorValueListTest {

    @Test
    public void yxyReadingsBecomeXyz() {
        ColorValueList readings = new ColorValueList();
        // X = x·Y/y = 0.3127 × 100 / 0.3290 ≈ 95.046, and Z = (1 − x − y)·Y/y = 0.3583 × 100 /
        // 0.3290 ≈ 108.906.
        readings.addColorValue(new YxyColorValue(100, 0.3127, 0.3290, 0.3583));
        // X = 0.64 × 20 / 0.33 ≈ 38.788, and Z = 0.03 × 20 / 0.33 ≈ 1.818, with Y kept at 20.
        readings.addColorValue(new YxyColorValue(20, 0.64, 0.33, 0.03));

        assertArrayEquals(new double[]{95.046, 100, 108.906, 38.788, 20, 1.818},
                ColorValueList.toXyzList(readings).toDoubleArray(), 1e-3);
    }

    @Test
    public void editsKeepTheListInOneOrderAndClearEmptiesIt() {
        ColorValueList list = new ColorValueList();
        list.add(new RgbColorValue(1, 2, 3));
        list.add(0, new RgbColorValue(4, 5, 6));
        list.addColorValue(new XyzColorValue(7, 8, 9));
        // Before this line the list holds 4,5,6 at the front, 1,2,3 next and the XYZ 7,8,9 last.
        // Removing index 1 drops 1,2,3.
        list.remove(1);

        assertEquals(2, list.size());
        assertArrayEquals(new double[]{4, 5, 6, 7, 8, 9}, list.toDoubleArray(), 0);
        // equal means the same space and the same values
        assertEquals(new XyzColorValue(7, 8, 9), list.get(1));
        assertNotEquals(new RgbColorValue(7, 8, 9), list.get(1));

        list.clear();
        assertEquals(0, list.size());
        // An emptied list flattens to a zero-length array, not null.
        assertEquals(0, list.toDoubleArray().length);
    }

    @Test
    public void aReplacedValueIsTheOneReadBack() {
        ColorValueList list = new ColorValueList();
        list.add(new RgbColorValue(1, 2, 3));
        // set replaces the value rather than inserting one, so the list still holds a single
        // value.
        list.set(0, new RgbColorValue(4, 5, 6));

        assertArrayEquals(new double[]{4, 5, 6}, list.toDoubleArray(), 0);
    }
}
