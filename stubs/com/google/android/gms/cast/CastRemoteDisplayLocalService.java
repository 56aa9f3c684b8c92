// Stand-in for Play services CastRemoteDisplayLocalService: a Service (only named as a type).
package com.google.android.gms.cast;

public abstract class CastRemoteDisplayLocalService extends android.app.Service {}
