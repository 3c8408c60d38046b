package gg.quavitia.msl.preprocess

import gg.quavitia.msl.lex.Token

/**
 * A macro definition. [parameters] null = object-like; otherwise function-like (non-null, possibly
 * empty list). [variadic] marks a variadic macro. A dynamic ([dynamic] set) macro is expanded by
 * calling [dynamic] at each use site.
 */
public class Macro(
    public val name: String,
    public val body: List<Token>,
    public val parameters: List<String>? = null,
    public val variadic: Boolean = false,
    public val dynamic: ((Token) -> List<Token>)? = null,
) {
    public val isFunctionLike: Boolean get() = parameters != null

    /** Definition equivalence: same params, variadic flag, and body token kinds and texts. */
    public fun sameDefinitionAs(other: Macro): Boolean {
        // Parameter lists compare elementwise, so renamed or reordered parameters differ, and
        // object-like (null) never matches function-like.
        if (parameters != other.parameters || variadic != other.variadic ||
            body.size != other.body.size
        ) return false
        // Only kind and text are compared; any other token fields are ignored.
        return body.indices.all { body[it].kind == other.body[it].kind && body[it].text == other.body[it].text }
    }
}
