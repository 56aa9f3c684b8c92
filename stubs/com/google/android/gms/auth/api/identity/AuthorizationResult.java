// Stand-in for Play services AuthorizationResult: an access token, or the consent screen to show first.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
  private final String tok; private final PendingIntent pi;
  AuthorizationResult(String tok, PendingIntent pi) { this.tok = tok; this.pi = pi; }
  public boolean hasResolution() { return pi != null; }
  public PendingIntent getPendingIntent() { return pi; }
  public String getAccessToken() { return tok; }
}
