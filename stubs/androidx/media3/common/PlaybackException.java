// Stand-in for androidx.media3 (no renderer).
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_BEHIND_LIVE_WINDOW = 1002, ERROR_CODE_IO_UNSPECIFIED = 2000,
            ERROR_CODE_IO_BAD_HTTP_STATUS = 2004, ERROR_CODE_DECODER_INIT_FAILED = 4001,
            ERROR_CODE_DECODER_QUERY_FAILED = 4002, ERROR_CODE_DECODING_FAILED = 4003,
            ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004, ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005;
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) { super(message, cause); this.errorCode = errorCode; }

    public String getErrorCodeName() {
        // Codes 4002 and 4003 have no case here, so they give "invalid error code", while media3
        // names them.
        switch (errorCode) {
            case ERROR_CODE_BEHIND_LIVE_WINDOW: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case ERROR_CODE_IO_UNSPECIFIED: return "ERROR_CODE_IO_UNSPECIFIED";
            case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case ERROR_CODE_DECODER_INIT_FAILED: return "ERROR_CODE_DECODER_INIT_FAILED";
            case ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES: return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case ERROR_CODE_DECODING_FORMAT_UNSUPPORTED: return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            default: return "invalid error code";
        }
    }
}
