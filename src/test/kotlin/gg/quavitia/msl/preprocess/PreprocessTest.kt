/*
 * Tests the preprocessor's check for whether a macro redefinition matches the earlier definition,
 * and the active flag of a file input as conditional frames are pushed onto it.
 */
package gg.quavitia.msl.preprocess

import gg.quavitia.msl.lex.Token
import gg.quavitia.msl.lex.TokenKind
import gg.quavitia.msl.source.SourceFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PreprocessTest {
    /**
     * A text whose first character is a letter becomes an Identifier token and anything else a
     * Punctuator, so "a" is an Identifier and ">" a Punctuator; an empty string would throw.
     */
    private fun tokens(vararg texts: String) =
        texts.map { Token(if (it[0].isLetter()) TokenKind.Identifier else TokenKind.Punctuator, it) }

    @Test
    fun macroRedefinitionCheck() {
        val max = Macro("MAX", tokens("a", ">", "b"), listOf("a", "b"))
        assertTrue(max.sameDefinitionAs(Macro("MAX", tokens("a", ">", "b"), listOf("a", "b"))))
        // Only the parameter names differ here, yet the definitions are expected not to match.
        assertFalse(max.sameDefinitionAs(Macro("MAX", tokens("x", ">", "b"), listOf("x", "b"))))
        assertFalse(max.sameDefinitionAs(Macro("MAX", tokens("a", "<", "b"), listOf("a", "b"))))
        // A macro built without a parameter list is expected to differ from one given an empty
        // list.
        assertFalse(Macro("N", tokens("a")).sameDefinitionAs(Macro("N", tokens("a"), emptyList())))
    }

    @Test
    fun macroComparesKindsLengthsAndVariadic() {
        val body = tokens("a")
        assertTrue(Macro("N", body).sameDefinitionAs(Macro("N", tokens("a"))))
        // Same text "a", but the token kind differs, so no match.
        assertFalse(Macro("N", body).sameDefinitionAs(Macro("N", listOf(Token(TokenKind.Number, "a")))))
        assertFalse(Macro("N", body).sameDefinitionAs(Macro("N", tokens("a", "a"))))
        assertFalse(Macro("F", body, listOf("a")).sameDefinitionAs(Macro("F", body, listOf("a"), variadic = true)))
    }

    @Test
    fun conditionalStateOfAnIncludedFile() {
        val input = FileInput(SourceFile("a.h", "x"), tokens("x"))
        assertTrue(input.active)
        // After a false frame is pushed, the file is expected to be inactive.
        input.conditionals += ConditionalFrame(false)
        assertFalse(input.active)
        input.conditionals += ConditionalFrame(true)
        assertTrue(input.active)
    }
}
