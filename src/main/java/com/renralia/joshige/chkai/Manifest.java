/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.renralia.joshige.chkai;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.renralia.joshige.chkai.permission.C2D_MESSAGE";
  }
}
