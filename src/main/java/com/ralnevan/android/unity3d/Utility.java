/*
 * Holds a string check that treats null and zero length alike.
 */
package com.ralnevan.android.unity3d;

public class Utility {
  public static boolean isEmptyString(String string) {
    return string == null || string.length() == 0;
  }


}
