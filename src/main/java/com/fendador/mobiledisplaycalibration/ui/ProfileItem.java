package com.fendador.mobiledisplaycalibration.ui;

import com.fendador.mobiledisplaycalibration.state.ImageSource;

/**
 * A selectable profile entry for an image source.
 */
public class ProfileItem {
  public ImageSource source;
  public String name = null;
  public int index = -1;

  public ProfileItem(ImageSource source, String name) {
    this.source = source;
    this.name = name;
  }

  public boolean isSelected() {
    return (index != -1);
  }
}
