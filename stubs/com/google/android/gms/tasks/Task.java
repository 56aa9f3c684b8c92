// Stand-in for Play services Task: an already finished result or failure, handed to the listeners as they are added.
package com.google.android.gms.tasks;

public final class Task<T> {
  public interface OnSuccessListener<T> { void onSuccess(T r); }
  public interface OnFailureListener { void onFailure(Exception e); }
  private final T res; private final Exception err;
  public Task(T res, Exception err) { this.res = res; this.err = err; }
  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) { if (err == null) l.onSuccess(res); return this; }
  public Task<T> addOnFailureListener(OnFailureListener l) { if (err != null) l.onFailure(err); return this; }
}
