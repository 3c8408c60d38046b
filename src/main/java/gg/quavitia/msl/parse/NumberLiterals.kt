/*
 * Turns the spelling of a numeric literal into an integer or float literal node, and reports
 * malformed spellings to the diagnostics. The entry point strips digit separators, lowercases the
 * text and picks a path: float when a hex spelling has a 'p' exponent or any other spelling has
 * '.' or 'e', and integer otherwise. The float path removes a suffix, then parses decimal text
 * with the standard library and hex text by hand. The integer path removes suffixes, picks a radix
 * from the prefix and widens the type when the value is too big.
 */
package gg.quavitia.msl.parse

import gg.quavitia.msl.ast.Expr
import gg.quavitia.msl.ast.FloatLiteralExpr
import gg.quavitia.msl.ast.FloatSuffix
import gg.quavitia.msl.ast.IntLiteralExpr
import gg.quavitia.msl.source.Diagnostics
import gg.quavitia.msl.source.SourceLocation

import kotlin.math.pow

/**
 * Parses an MSL numeric literal spelling (which may contain `'` digit separators) into a typed
 * [Expr], recognising the `f`/`h` float suffixes, the `u`/`l` integer suffixes and hex floats.
 */
internal object NumberLiterals {
    fun parse(spelling: String, location: SourceLocation, diagnostics: Diagnostics): Expr {
        val body = spelling.replace("'", "")
        val lower = body.lowercase()
        val isHex = lower.startsWith("0x")
        // In hex, 'e' is a digit, so only 'p' can mark a float, and "0x1e" stays an integer.
        val isFloat =
            if (isHex) lower.contains('p') else lower.contains('.') || lower.contains('e')
        return if (isFloat) parseFloat(body, lower, isHex, spelling, location, diagnostics)
        else parseInteger(lower, spelling, location, diagnostics)
    }

    private fun parseFloat(
        body: String,
        lower: String,
        isHex: Boolean,
        spelling: String,
        location: SourceLocation,
        diagnostics: Diagnostics,
    ): Expr {
        var text = lower
        val suffix: FloatSuffix =
            when (text.lastOrNull()) {
                'f' -> {
                    // In a hex spelling without an exponent a trailing 'f' is a hex digit, not a suffix.
                    if (isHex && !text.contains('p')) FloatSuffix.None
                    else {
                        text = text.dropLast(1)
                        FloatSuffix.Float
                    }
                }
                'h' -> {
                    text = text.dropLast(1)
                    FloatSuffix.Half
                }
                else -> FloatSuffix.None
            }
        val value = if (isHex) parseHexFloat(text) else text.toDoubleOrNull()
        if (value == null) {
            // The message shows the text without separators, while the node keeps the original
            // spelling.
            diagnostics.error(location, "invalid floating-point literal '$body'")
            // The node is still built, with 0.0, so parsing can go on after the error.
            return FloatLiteralExpr(0.0, suffix, spelling, location)
        }
        return FloatLiteralExpr(value, suffix, spelling, location)
    }

    /** Parses a hex float `0x<hexdigits>[.<hexdigits>]p<exp>`. */
    private fun parseHexFloat(text: String): Double? {
        val p = text.indexOf('p')
        if (p < 0) return null
        val mantissa = text.substring(2, p)
        val exponent = text.substring(p + 1).toIntOrNull() ?: return null
        val dot = mantissa.indexOf('.')
        val intDigits = mantissa.replace(".", "")
        if (intDigits.isEmpty()) return null
        var value = 0.0
        for (c in intDigits) {
            val n = c.digitToIntOrNull(16) ?: return null
            value = value * 16 + n
        }
        val fracDigits = if (dot < 0) 0 else mantissa.length - dot - 1
        // Fraction digits are folded into the integer and scaled back by 4 bits each, so "0x1.8p1"
        // gives 24 * 2^(1-4) = 3.0.
        return value * 2.0.pow(exponent - 4 * fracDigits)
    }

    private fun parseInteger(lower: String, spelling: String, location: SourceLocation, diagnostics: Diagnostics): Expr {
        var text = lower
        var isUnsigned = false
        var isLong = false
        // Removes any run of trailing 'u' and 'l' in any order, so "ul", "lu" and "ull" are all
        // accepted.
        while (text.isNotEmpty()) {
            val c = text.last()
            if (c == 'l') {
                isLong = true
                text = text.dropLast(1)
            } else if (c == 'u') {
                isUnsigned = true
                text = text.dropLast(1)
            } else break
        }
        val (digits, radix) =
            when {
                text.startsWith("0x") -> text.substring(2) to 16
                text.startsWith("0b") -> text.substring(2) to 2
                // A lone "0" is decimal, and a longer spelling that starts with zero is octal.
                text.length > 1 && text.startsWith("0") -> text.substring(1) to 8
                else -> text to 10
            }
        // Digits that are invalid for the radix, and values above the 64-bit unsigned range, fail
        // here.
        val parsed = digits.toULongOrNull(radix)
        if (parsed == null) {
            diagnostics.error(location, "invalid integer literal '$spelling'")
            return IntLiteralExpr(0, isUnsigned, isLong, spelling, location)
        }
        val value = parsed.toLong()
        if (!isLong) {
            // A plain decimal literal must fit a signed int. Hex, binary, octal or 'u' literals
            // may use the full unsigned int range. Anything larger becomes long.
            val fits = if (!isUnsigned && radix == 10) value in 0..Int.MAX_VALUE.toLong() else parsed <= UInt.MAX_VALUE.toULong()
            if (!fits) isLong = true
            // A non-decimal literal without 'u' that lies between 2^31 and 2^32-1 becomes unsigned
            // int, so 0x80000000 is unsigned while decimal 3000000000 is long.
            if (!isUnsigned && radix != 10 && parsed > Int.MAX_VALUE.toULong() && parsed <= UInt.MAX_VALUE.toULong()) {
                isUnsigned = true
                isLong = false
            }
        }
        return IntLiteralExpr(value, isUnsigned, isLong, spelling, location)
    }
}
