// Stand-in for Play services ApiException: a failure with its status code (16: cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  private final int code;
  public ApiException(int code) { super(code + ": "); this.code = code; }
  public int getStatusCode() { return code; }
}
