package gg.quavitia.msl.preprocess

import gg.quavitia.msl.lex.Token
import gg.quavitia.msl.source.SourceFile

/**
 * Each file keeps its own conditionals stack, separate from any other FileInput's open frames.
 */
public class FileInput(
    val file: SourceFile,
    val tokens: List<Token>,
) {
    var index: Int = 0

    /** Conditional frames opened within this file. */
    val conditionals = ArrayList<ConditionalFrame>()

    /** Whether the innermost conditional frame is active; true when none is open. */
    val active: Boolean get() = conditionals.lastOrNull()?.active ?: true
}
