/*
 * Holds the custom permission name string used for push messages.
 */
package com.fennovel.houshijing2;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.fennovel.anbeisi.permission.JPUSH_MESSAGE";
  }
}
