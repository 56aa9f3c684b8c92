/*
 * Static one-line wrappers forward to Android framework calls: registering a receiver or fetching
 * a system service on a cast display service, and constructing a delegate-last class loader or
 * media routing builders. Each method passes its arguments straight through and returns the
 * callee's result, with no shared state.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRoute2Info;
import android.media.RoutingSessionInfo;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Both no-argument methods have empty bodies and do nothing.
     */
    public static void m() {
    }

    public static void m$1() {
    }

    public static Intent m(CastRemoteDisplayLocalService service, BroadcastReceiver receiver, IntentFilter filter,
            int i) {
        // The int is passed as the flags argument of registerReceiver.
        return service.registerReceiver(receiver, filter, i);
    }

    public static Object m(CastRemoteDisplayLocalService service, Class c) {
        // The result is typed as Object, so callers must cast it to the requested class.
        return service.getSystemService(c);
    }

    public static DelegateLastClassLoader m(String s, ClassLoader loader) {
        // The string is the class path this loader searches before delegating to the parent.
        return new DelegateLastClassLoader(s, loader);
    }

    public static MediaRoute2Info.Builder m(String s, CharSequence sequence) {
        return new MediaRoute2Info.Builder(s, sequence);
    }

    public static RoutingSessionInfo.Builder m(RoutingSessionInfo info) {
        return new RoutingSessionInfo.Builder(info);
    }
}
