// Stand-in for Play services GoogleApiAvailability: the stand-in services are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability one = new GoogleApiAvailability();
  public static GoogleApiAvailability getInstance() { return one; }
  public int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; }
}
