// Stand-in for Play services GoogleAuthUtil: clearToken forgets the stand-in's cached access token.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleAuthUtil {
  private GoogleAuthUtil() {}
  public static void clearToken(Context c, String t) {
    SharedPreferences p = c.getSharedPreferences("gms-auth", 0);
    if (t.equals(p.getString("token", null))) p.edit().remove("token").apply();
  }
}
