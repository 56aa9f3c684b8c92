// Stand-in for androidx.media3 (no renderer).
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        /**
         * Holds only the code, unlike media3's.
         */
        public InvalidResponseCodeException(int responseCode) { super("Response code: " + responseCode); this.responseCode = responseCode; }
    }
}
