/*
 * Exposes the app's own C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.belrorix.mp3videoconverter;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.belrorix.mp3videoconverter.permission.C2D_MESSAGE";
  }
}
