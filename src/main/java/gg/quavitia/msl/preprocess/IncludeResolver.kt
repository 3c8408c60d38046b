package gg.quavitia.msl.preprocess

/**
 * Resolves `#include` directives to already-read sources.
 * Returns null when an include cannot be resolved.
 */
public fun interface IncludeResolver {
    /**
     * @param path the path as written in the directive (without the quote/bracket delimiters).
     * @param system true for `#include <path>`.
     * @param includerName the name of the file containing the directive.
     */
    public fun resolve(path: String, system: Boolean, includerName: String): IncludedSource?

    public companion object {
        /** Resolves nothing. */
        public val None: IncludeResolver = IncludeResolver { _, _, _ -> null }
    }
}
