package com.normevo.reactnative.mqtt;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int ca = 0x7f110001;
  }
}
