// Stand-in for Play services Identity authorization: consent asked once, then a random access token (kept in the app's "gms-auth" preferences).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.UUID;

public final class Identity {
  /** Action of the consent screen's intent (extra "scopes": the scopes asked for). */
  public static final String CONSENT = "com.google.android.gms.auth.CONSENT";
  private Identity() {}
  public static AuthorizationClient getAuthorizationClient(Context c) { return new AuthorizationClient(c); }

  public static final class AuthorizationClient {
    private final Context c; private final SharedPreferences p;
    AuthorizationClient(Context c) { this.c = c; p = c.getSharedPreferences("gms-auth", 0); }

    public Task<AuthorizationResult> authorize(AuthorizationRequest r) {
      if (p.getBoolean("granted", false)) return new Task<>(new AuthorizationResult(token(), null), null);
      ArrayList<String> s = new ArrayList<>();
      for (Scope x : r.scopes) s.add(x.getScopeUri());
      Intent i = new Intent(CONSENT).setPackage(c.getPackageName()).putStringArrayListExtra("scopes", s);
      return new Task<>(new AuthorizationResult(null, PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)), null);
    }

    /** The consent screen's answer: any data means granted; none (cancelled) is status 16. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
      if (data == null) throw new ApiException(16);
      p.edit().putBoolean("granted", true).apply();
      return new AuthorizationResult(token(), null);
    }

    private String token() {
      String t = p.getString("token", null);
      if (t == null) p.edit().putString("token", t = UUID.randomUUID().toString()).apply();
      return t;
    }
  }
}
