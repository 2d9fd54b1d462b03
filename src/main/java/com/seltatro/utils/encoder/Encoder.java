/*
 * Passes byte ranges, whole arrays, strings and files through one transform, RtvUtils.crypt, with
 * the rtvutils native library loaded first. Strings and file text are converted to UTF-8 before
 * the call and decoded from UTF-8 after it. readEncryptedFile applies the same call to the raw
 * file bytes and decodes the result as text.
 */
package com.seltatro.utils.encoder;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Encoder {
  public static final String TAG = Encoder.class.getSimpleName();

  static {
    // Runs once, when the class is first initialized, before any crypt call can run.
    System.loadLibrary("rtvutils");
  }

  //===========Utils===================================
  public static byte[] cryptRange(byte[] source, int offset, int length) {
    return c_crypt(source, offset, length);
  }

  public static byte[] crypt(byte[] data) {
    return cryptRange(data, 0, data.length);
  }

  public static String cryptString(String text) {
    // Null or empty text is returned unchanged; if UTF-8 is unsupported the result is null.
    String result = text;
    if (!TextUtils.isEmpty(text)) {
      try {
        byte[] source = text.getBytes("utf8");
        byte[] data = crypt(source);
        result = new String(data, "utf-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "");
        result = null;
      }
    }
    return result;
  }

  /**
   * read encrypted file
   */
  public static String readEncryptedFile(final String filepath) throws IOException {
    // Bytes are gathered 1024 at a time into a list, then copied into an array of the total size.
    // A 2500-byte file takes reads of 1024, 1024 and 452 before the transform runs once over all
    // 2500.
    byte[] buffer = new byte[1024];
    int len = 0;
    List<Byte> list = new ArrayList<Byte>();
    FileInputStream fis = new FileInputStream(filepath);
    while ((len = fis.read(buffer)) != -1) {
      for (int i = 0; i < len; i++) {
        list.add(buffer[i]);
      }
    }
    fis.close();
    byte[] data = new byte[list.size()];
    for (int i = 0; i < list.size(); i++) {
      data[i] = list.get(i);
    }
    byte[] result = cryptRange(data, 0, data.length);
    return new String(result, "utf-8");
  }

  /**
   * write a encrypted file
   */
  public static void writeEncryptedFile(final String filepath, final String text) throws IOException {
    // The stream is opened before encoding, so an existing file is truncated even if encoding
    // fails and nothing is written.
    FileOutputStream fos = new FileOutputStream(filepath);
    byte[] buffer = null;
    try {
      buffer = text.getBytes("utf-8");
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "unsupport encoding string!");
    }
    if (buffer != null) {
      byte[] data = cryptRange(buffer, 0, buffer.length);
      fos.write(data, 0, data.length);
    }
    fos.flush();
    fos.close();
  }

  // ===========================================================
  // JNI
  // ===========================================================
  private static byte[] c_crypt(byte[] buffer, int offset, int length) {
    return RtvUtils.crypt(buffer, offset, length);
  }

}
