package com.fendador.mobiledisplaycalibration.ui;

import com.fendador.color.ColorValue;

/**
 * Class that has a function for finding the squared distance between two color values.
 */

public class ColorDistance {
	
	  public static double squaredDistance(ColorValue x, ColorValue y) 
      {
          int nComponents = x.getComponentCount();
          double[] X = x.getCoordinates();
          double[] Y = y.getCoordinates();

          double sum = 0;

          for (int n = 0; n < nComponents; n++)
          {
              double diff = X[n] - Y[n];
              sum += diff * diff;
          }
          return sum;
      }	
}
