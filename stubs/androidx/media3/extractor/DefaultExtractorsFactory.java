// Stand-in for androidx.media3 (no renderer).
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    /**
     * Setters ignore their arguments, unlike media3.
     */
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { return this; }
    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean b) { return this; }
}
