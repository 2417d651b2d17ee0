/*
 * Bridges createBlurhashFromImage from JS to BlurhashEncoder. The image is streamed from its URL,
 * decoded to a bitmap and encoded. Read errors, undecodable data and invalid component counts all
 * reject with code E_BLURHASH.
 */
package com.zalterio.blurhash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BlurhashModule extends NativeBlurhashModuleSpec {
  public BlurhashModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Opens the image at the URL (file:, http: or any other scheme that java.net.URL reads), decodes
   * it and resolves its blurhash.
   */
  @Override
  public void createBlurhashFromImage(String url, double componentsX, double componentsY, Promise promise) {
    try (InputStream image = new URL(url).openStream()) {
      Bitmap bitmap = BitmapFactory.decodeStream(image);
      // BitmapFactory returns null for data it cannot decode, such as a text file.
      if (bitmap == null) {
        promise.reject("E_BLURHASH", "Could not decode the image at " + url);
        return;
      }
      // The counts arrive as JS numbers and are truncated, so 4.9 becomes 4. Counts outside 1 to 9
      // make encode throw, which the catch below turns into a rejection.
      promise.resolve(BlurhashEncoder.encode(bitmap, (int) componentsX, (int) componentsY));
    } catch (IOException | IllegalArgumentException e) {
      promise.reject("E_BLURHASH", "Could not make a blurhash of " + url + ": " + e.getMessage());
    }
  }

  @Override
  public void clearCosineCache() {
    BlurhashEncoder.clearCosineCache();
  }
}
