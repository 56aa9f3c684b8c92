// Stand-in for Play services AuthorizationRequest: the OAuth scopes asked for.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;
import java.util.List;

public final class AuthorizationRequest {
  final List<Scope> scopes;
  private AuthorizationRequest(List<Scope> s) { scopes = s; }
  public static Builder builder() { return new Builder(); }
  public List<Scope> getRequestedScopes() { return scopes; }
  public static final class Builder {
    private List<Scope> s;
    /**
     * Accepts a null or empty list, while Play services rejects both with an
     * IllegalArgumentException.
     */
    public Builder setRequestedScopes(List<Scope> s) { this.s = s; return this; }
    public AuthorizationRequest build() { return new AuthorizationRequest(s); }
  }
}
