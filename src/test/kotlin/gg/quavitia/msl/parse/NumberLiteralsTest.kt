/*
 * Tests NumberLiterals.parse, which turns a numeric spelling into an IntLiteralExpr or a
 * FloatLiteralExpr and reports malformed spellings to a Diagnostics at the given location. The int
 * and float helpers parse a spelling that must be valid: they fail if any diagnostic appears, then
 * return the fields under test. Cases cover digit separators, integer suffixes in either order and
 * case, and binary, octal and hex radixes. They also cover the 32-bit range rule that promotes a
 * literal to long, hex floats with binary exponents, and the h and f float suffixes.
 */
package gg.quavitia.msl.parse

import gg.quavitia.msl.ast.FloatLiteralExpr
import gg.quavitia.msl.ast.FloatSuffix
import gg.quavitia.msl.ast.IntLiteralExpr
import gg.quavitia.msl.source.Diagnostics
import gg.quavitia.msl.source.Severity
import gg.quavitia.msl.source.SourceLocation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NumberLiteralsTest {
    /**
     * A fixed location; the error cases check that the diagnostic carries it.
     */
    private val location = SourceLocation("a.metal", 3, 7)

    /** The literal's value, whether it is unsigned and whether it is long; no error reported. */
    private fun int(spelling: String): Triple<Long, Boolean, Boolean> {
        val diagnostics = Diagnostics()
        val literal = NumberLiterals.parse(spelling, location, diagnostics) as IntLiteralExpr
        assertTrue(diagnostics.messages.isEmpty(), spelling)
        return Triple(literal.value, literal.isUnsigned, literal.isLong)
    }

    /**
     * Returns the literal's value and suffix, with no error reported.
     */
    private fun float(spelling: String): Pair<Double, FloatSuffix> {
        val diagnostics = Diagnostics()
        val literal = NumberLiterals.parse(spelling, location, diagnostics) as FloatLiteralExpr
        assertTrue(diagnostics.messages.isEmpty(), spelling)
        return literal.value to literal.suffix
    }

    @Test
    fun numberLiterals() {
        // The ' separator is skipped, giving 1000, unsigned.
        assertEquals(Triple(1000L, true, false), int("1'000u"))
        // 0xFFFFFFFF fits in unsigned 32 bits, so this suffixless hex literal becomes unsigned,
        // not long.
        assertEquals(Triple(0xFFFFFFFFL, true, false), int("0xFFFFFFFF"))
        // A decimal beyond the signed 32-bit range becomes long and stays signed.
        assertEquals(Triple(3000000000L, false, true), int("3000000000"))
        // 0x1.8 is 1.5, and p1 multiplies by 2, giving 3.
        assertEquals(3.0 to FloatSuffix.Float, float("0x1.8p1f"))
        assertEquals(1.5 to FloatSuffix.Half, float("1.5h"))
        // 08 has the digit 8 after an octal leading zero, and 1.2.3 has two points.
        for (bad in listOf("08", "1.2.3")) {
            val diagnostics = Diagnostics()
            val literal = NumberLiterals.parse(bad, location, diagnostics)
            // A bad spelling may come back as either literal kind; the value is 0 in both.
            val value = (literal as? IntLiteralExpr)?.value?.toDouble() ?: (literal as FloatLiteralExpr).value
            assertEquals(0.0, value)
            // Exactly one error, at the given location, and its message contains the spelling.
            assertEquals(listOf(Severity.Error to location), diagnostics.messages.map { it.severity to it.location })
            assertTrue(bad in diagnostics.messages[0].message)
        }
    }

    @Test
    fun integerSuffixesInAnyOrderAndRadixes() {
        // u and l are accepted in either order and in either case.
        for (spelling in listOf("10ul", "10LU")) assertEquals(Triple(10L, true, true), int(spelling))
        assertEquals(Triple(10L, false, true), int("10l"))
        // 0b101 is binary 5.
        assertEquals(Triple(5L, false, false), int("0b101"))
        // A leading zero means octal: 1*8 + 7 = 15.
        assertEquals(Triple(15L, false, false), int("017"))
        // A lone 0 is not treated as a malformed octal literal.
        assertEquals(Triple(0L, false, false), int("0"))
        // In hex an 'e' is a digit and an 'f' no suffix.
        assertEquals(Triple(0x1eL, false, false), int("0x1e"))
        assertEquals(Triple(0xFL, false, false), int("0xf"))
    }

    @Test
    fun thirtyTwoBitRangeRule() {
        // 4294967296 = 2^32 exceeds even unsigned 32 bits, so this u literal also becomes long.
        assertEquals(Triple(4294967296L, true, true), int("4294967296u"))
        // In hex, 2^32 exceeds 32 bits too, giving a signed long.
        assertEquals(Triple(0x100000000L, false, true), int("0x100000000"))
    }

    @Test
    fun floatForms() {
        assertEquals(1e5 to FloatSuffix.None, float("1e5"))
        assertEquals(1000.5 to FloatSuffix.Float, float("1'000.5F"))
        // p-2 scales 1 by 2^-2.
        assertEquals(0.25 to FloatSuffix.None, float("0x1p-2"))
        // 0x.8 is 8/16 = 0.5.
        assertEquals(0.5 to FloatSuffix.Half, float("0x.8p0h"))
        // The bad spellings: an exponent with no digits, a hex float with no digits, and the
        // non-hex digit g.
        for (bad in listOf("1.0e", "0x.p1", "0x1.gp0")) {
            val diagnostics = Diagnostics()
            // Each gives the value 0 with exactly one diagnostic.
            assertEquals(0.0, (NumberLiterals.parse(bad, location, diagnostics) as FloatLiteralExpr).value)
            assertEquals(1, diagnostics.messages.size, bad)
        }
    }
}
