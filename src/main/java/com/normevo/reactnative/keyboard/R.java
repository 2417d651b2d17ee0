package com.normevo.reactnative.keyboard;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int container = 0x7f09009b;
  }

  public static final class layout {
    private layout() {}

    public static int keyboard_popup = 0x7f0c003d;
  }
}
