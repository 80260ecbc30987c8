/*
 * Typed list of WeightedColorValue entries that adds nothing to ArrayList.
 */
package com.fendador.color;

import java.util.ArrayList;

public class WeightedColorValueList extends ArrayList<WeightedColorValue>
{
}
