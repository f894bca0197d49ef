/*
 * Declares the app's custom permission name as a string constant.
 */
package com.evdevel.hifi;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.evdevel.hifi.permission.C2D_MESSAGE";
  }
}
