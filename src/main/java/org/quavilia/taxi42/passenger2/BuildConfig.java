package org.quavilia.taxi42.passenger2;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
