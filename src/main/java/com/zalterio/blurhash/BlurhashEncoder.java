package com.zalterio.blurhash;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encodes a bitmap as a blurhash: the size flag, the quantised maximum AC value, the DC component
 * and the quantised AC components, each in base 83.
 */
public final class BlurhashEncoder {
  private static final String BASE83 =
      "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~";

  /**
   * cos(PI * component * (position + 0.5) / size) for every pixel position, keyed by size and
   * component, so images of the same size share them. Sampling at pixel centres makes every AC
   * component of a one-colour image zero.
   */
  private static final Map<Long, double[]> cosineCache = new ConcurrentHashMap<>();

  private BlurhashEncoder() {}

  public static void clearCosineCache() {
    cosineCache.clear();
  }

  /**
   * Component counts run from 1 to 9 on each axis; the hash is 4 + 2 * componentsX * componentsY
   * characters long.
   */
  public static String encode(Bitmap bitmap, int componentsX, int componentsY) {
    if (componentsX < 1 || componentsX > 9 || componentsY < 1 || componentsY > 9) {
      throw new IllegalArgumentException("Component counts must be from 1 to 9");
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

    double[][] factors = new double[componentsX * componentsY][];
    for (int j = 0; j < componentsY; j++) {
      for (int i = 0; i < componentsX; i++) {
        factors[j * componentsX + i] = multiplyBasis(pixels, width, height, i, j);
      }
    }

    StringBuilder hash = new StringBuilder();
    encode83(hash, (componentsX - 1) + (componentsY - 1) * 9, 1);

    double maximumValue = 1;
    if (factors.length > 1) {
      double actualMaximum = 0;
      for (int k = 1; k < factors.length; k++) {
        for (double channel : factors[k]) {
          actualMaximum = Math.max(actualMaximum, Math.abs(channel));
        }
      }
      int quantisedMaximum = (int) Math.max(0, Math.min(82, Math.floor(actualMaximum * 166 - 0.5)));
      maximumValue = (quantisedMaximum + 1) / 166.0;
      encode83(hash, quantisedMaximum, 1);
    } else {
      encode83(hash, 0, 1);
    }

    double[] dc = factors[0];
    encode83(hash, (linearToSrgb(dc[0]) << 16) + (linearToSrgb(dc[1]) << 8) + linearToSrgb(dc[2]), 4);
    for (int k = 1; k < factors.length; k++) {
      double[] ac = factors[k];
      encode83(hash, quantiseAc(ac[0], maximumValue) * 19 * 19 + quantiseAc(ac[1], maximumValue) * 19
          + quantiseAc(ac[2], maximumValue), 2);
    }
    return hash.toString();
  }

  /** The image's linear red, green and blue weighted by the cosine basis of component (i, j). */
  private static double[] multiplyBasis(int[] pixels, int width, int height, int i, int j) {
    double[] cosX = cosines(width, i);
    double[] cosY = cosines(height, j);
    double r = 0, g = 0, b = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        double basis = cosX[x] * cosY[y];
        int pixel = pixels[y * width + x];
        r += basis * srgbToLinear((pixel >> 16) & 0xff);
        g += basis * srgbToLinear((pixel >> 8) & 0xff);
        b += basis * srgbToLinear(pixel & 0xff);
      }
    }
    double scale = (i == 0 && j == 0 ? 1.0 : 2.0) / (width * height);
    return new double[] {r * scale, g * scale, b * scale};
  }

  private static double[] cosines(int size, int component) {
    return cosineCache.computeIfAbsent(((long) size << 32) | component, key -> {
      double[] values = new double[size];
      for (int position = 0; position < size; position++) {
        values[position] = Math.cos(Math.PI * component * (position + 0.5) / size);
      }
      return values;
    });
  }

  private static int quantiseAc(double value, double maximumValue) {
    double signedRoot = Math.copySign(Math.sqrt(Math.abs(value / maximumValue)), value);
    return (int) Math.max(0, Math.min(18, Math.floor(signedRoot * 9 + 9.5)));
  }

  private static double srgbToLinear(int value) {
    double v = value / 255.0;
    return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
  }

  private static int linearToSrgb(double value) {
    double v = Math.max(0, Math.min(1, value));
    return v <= 0.0031308
        ? (int) (v * 12.92 * 255 + 0.5)
        : (int) ((1.055 * Math.pow(v, 1 / 2.4) - 0.055) * 255 + 0.5);
  }

  private static void encode83(StringBuilder hash, int value, int length) {
    for (int i = length - 1; i >= 0; i--) {
      hash.append(BASE83.charAt((int) (value / Math.pow(83, i)) % 83));
    }
  }
}
