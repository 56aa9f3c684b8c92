// Stand-in for Play services CastMediaControlIntent: the route category of a Cast receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
  private CastMediaControlIntent() {}
  public static String categoryForCast(String appId) { return "com.google.android.gms.cast.CATEGORY_CAST/" + appId; }
}
