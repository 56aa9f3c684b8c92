package local.dnsiptv;

import java.security.KeyStore;

/** Coffre de clés Android (AndroidKeyStore). */
final class Sec {
    private Sec() {}

    /** Vrai si le coffre de clés du système se charge. */
    static boolean available() {
        try {
            KeyStore.getInstance("AndroidKeyStore").load(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
