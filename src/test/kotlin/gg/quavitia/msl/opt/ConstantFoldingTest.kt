/*
 * Tests ConstantFolding.fold on standalone instructions with constant operands, along with its
 * rounding and encoding helpers. fold returns the folded constant, or null when the opcode,
 * operand kinds, types or literal indices rule out evaluation; the tests cover both outcomes.
 * Scalar cases pin down how integers wrap to their declared width and signedness and how floats
 * round to their width. Composite cases check per-lane evaluation, selection, construction,
 * extraction, shuffles and bitcasts.
 */
package gg.quavitia.msl.opt

import gg.quavitia.msl.F32
import gg.quavitia.msl.I32
import gg.quavitia.msl.f32
import gg.quavitia.msl.i32
import gg.quavitia.msl.ir.ConstantComposite
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Constants
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrArray
import gg.quavitia.msl.ir.IrBool
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.IrVector
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConstantFoldingTest {
    private val vec2 = IrVector(F32, 2)
    private val half = IrFloat(16)

    /**
     * Wraps the operands in an Instruction that belongs to no block, sets its literals (none by
     * default), and returns whatever fold yields, null included.
     */
    private fun fold(opcode: Opcode, type: IrType, vararg operands: IrConstant, literals: IntArray = Instruction.EMPTY) =
        ConstantFolding.fold(Instruction(opcode, type, operands.toList()).also { it.literals = literals })

    /**
     * Builds a two-lane F32 vector constant from the given numbers.
     */
    private fun vector(vararg lanes: Number) = ConstantComposite(vec2, lanes.map { f32(it) })

    @Test
    fun scalarArithmeticWrapsAndRoundsToTheWidth() {
        val u8 = IrInt(8, signed = false)
        val i8 = IrInt(8, signed = true)
        // Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE instead of widening.
        assertEquals(i32(Int.MIN_VALUE), fold(Opcode.IAdd, I32, i32(Int.MAX_VALUE), i32(1)))
        // Unsigned 8-bit 0 - 1 wraps to 255.
        assertEquals(ConstantScalar(u8, 0xFF), fold(Opcode.ISub, u8, ConstantScalar.int(u8, 0), ConstantScalar.int(u8, 1)))
        // Signed 8-bit 20 * 10 = 200, which wraps to 200 - 256 = -56.
        assertEquals(ConstantScalar(i8, -56), fold(Opcode.IMul, i8, ConstantScalar.int(i8, 20), ConstantScalar.int(i8, 10)))
        assertEquals(i32(-5), fold(Opcode.INeg, I32, i32(5)))
        assertEquals(i32(12), fold(Opcode.Shl, I32, i32(3), i32(2)))
        // A shift by 32 on a 32-bit value, the full width, is not folded.
        assertNull(fold(Opcode.Shl, I32, i32(1), i32(32)))
        assertEquals(i32(0b1000), fold(Opcode.And, I32, i32(0b1100), i32(0b1010)))
        assertEquals(i32(0b1110), fold(Opcode.Or, I32, i32(0b1100), i32(0b1010)))
        assertEquals(i32(0b0110), fold(Opcode.Xor, I32, i32(0b1100), i32(0b1010)))
        // Not on the integer 0 sets every bit, which reads as -1 in signed 32 bits.
        assertEquals(i32(-1), fold(Opcode.Not, I32, i32(0)))
        // On a bool, Not flips 1 to 0 rather than inverting every bit.
        assertEquals(ConstantScalar(IrBool, 0), fold(Opcode.Not, IrBool, ConstantScalar(IrBool, 1)))
        // Division is rounded to single precision, matching 1.0f / 3.0f.
        assertEquals(f32(1.0f / 3.0f), fold(Opcode.FDiv, F32, f32(1), f32(3)))
        assertEquals(f32(-0.5), fold(Opcode.FSub, F32, f32(1), f32(1.5)))
        // Folds 1.5 * 2 = 3 first, then negates that result. fold returns a nullable constant,
        // hence !!.
        assertEquals(f32(-3), fold(Opcode.FNeg, F32, fold(Opcode.FMul, F32, f32(1.5), f32(2))!!))
        // 0.1 + 0 in half precision keeps 11 significant bits.
        assertEquals(1638.0 / 16384, (fold(Opcode.FAdd, half, ConstantScalar.float(half, 0.1), ConstantScalar.float(half, 0.0)) as ConstantScalar).asDouble)
    }

    @Test
    fun compositesFoldLaneByLane() {
        val int2 = IrVector(I32, 2)
        val bool2 = IrVector(IrBool, 2)
        val mask = ConstantComposite(bool2, listOf(ConstantScalar(IrBool, 1), ConstantScalar(IrBool, 0)))
        // Lane by lane: 1+3 and 2+4.
        assertEquals(vector(4, 6), fold(Opcode.FAdd, vec2, vector(1, 2), vector(3, 4)))
        // A bool vector mask picks per lane: lane 0 is true and takes 1 from the first vector;
        // lane 1 is false and takes 4 from the second.
        assertEquals(vector(1, 4), fold(Opcode.Select, vec2, mask, vector(1, 2), vector(3, 4)))
        // A scalar false condition takes the whole second vector.
        assertEquals(vector(3, 4), fold(Opcode.Select, vec2, ConstantScalar(IrBool, 0), vector(1, 2), vector(3, 4)))
        assertEquals(vector(5, 7), fold(Opcode.CompositeConstruct, vec2, f32(5), f32(7)))
        // The literal is the lane index: lane 1 of (1, 2) is 2.
        assertEquals(f32(2), fold(Opcode.CompositeExtract, F32, vector(1, 2), literals = intArrayOf(1)))
        // Shuffle literals index both vectors laid end to end. 3 is lane 1 of the second vector
        // (4), and 0 is lane 0 of the first (1).
        assertEquals(vector(4, 1), fold(Opcode.VectorShuffle, vec2, vector(1, 2), vector(3, 4), literals = intArrayOf(3, 0)))
        // Bitcast keeps each lane's bits: 0x3F800000 is the IEEE-754 single-precision pattern of
        // 1.0, and 0.0 stays 0.
        assertEquals(
            ConstantComposite(int2, listOf(i32(0x3F800000), i32(0))),
            fold(Opcode.Bitcast, int2, vector(1, 0)),
        )
        // FConvert from 64 to 32 bits rounds the double 1/3 to the nearest float.
        assertEquals(f32(1.0f / 3.0f), fold(Opcode.FConvert, F32, ConstantScalar.float(IrFloat(64), 1.0 / 3.0)))
    }

    @Test
    fun foldingRefusesWhatItCannotEvaluate() {
        // A Parameter operand is not constant, so nothing folds.
        assertNull(ConstantFolding.fold(Instruction(Opcode.FAdd, F32, listOf(f32(1), Parameter("x", F32)))))
        // Load is not folded even with a constant operand.
        assertNull(fold(Opcode.Load, F32, f32(1)))
        // A vector added to a scalar is refused rather than broadcast.
        assertNull(fold(Opcode.FAdd, vec2, vector(1, 2), f32(1)))
        // Bitcast from a 32-bit float to a 64-bit integer is refused because the widths differ.
        assertNull(fold(Opcode.Bitcast, IrInt(64, signed = true), f32(1)))
        // Lane index 2 is past the end of a two-lane vector.
        assertNull(fold(Opcode.CompositeExtract, F32, vector(1, 2), literals = intArrayOf(2)))
        // Two two-lane vectors give shuffle indices 0 to 3, so 4 is out of range and the whole
        // fold is refused.
        assertNull(fold(Opcode.VectorShuffle, vec2, vector(1, 2), vector(3, 4), literals = intArrayOf(0, 4)))
        // An array constant is not foldable, so extracting from it also returns null.
        val array = ConstantComposite(IrArray(F32, 2, 4), listOf(f32(1), f32(2)))
        assertFalse(ConstantFolding.isFoldable(array))
        assertNull(fold(Opcode.CompositeExtract, F32, array, literals = intArrayOf(0)))
    }

    @Test
    fun constantEncodingsAndHelpers() {
        // 2^-24 is the smallest half-precision subnormal and survives rounding.
        assertEquals(Math.scalb(1.0, -24), ConstantFolding.round(half, Math.scalb(1.0, -24)))
        // 2^-26 is below half of that smallest step, so it rounds to zero.
        assertEquals(0.0, ConstantFolding.round(half, Math.scalb(1.0, -26)))
        // 65520 lies halfway between the largest half value, 65504, and the next step, and rounds
        // up to infinity.
        assertEquals(Double.POSITIVE_INFINITY, ConstantFolding.round(half, 65520.0))
        // At 2.0 the half-precision spacing is 2^-9, so adding 2^-10 is an exact tie, which rounds
        // to the even value 2.0.
        assertEquals(2.0, ConstantFolding.round(half, 2.0 + Math.scalb(1.0, -10)))
        // F32 rounding gives exactly the widened value of 0.1f.
        assertEquals(0.1f.toDouble(), ConstantFolding.round(F32, 0.1))
        // -1 stored in an unsigned 32-bit constant keeps the bits 0xFFFFFFFF and prints as the
        // unsigned decimal.
        val u32 = ConstantScalar.int(IrInt(32, signed = false), -1)
        assertEquals(0xFFFFFFFFL to "4294967295", u32.bits to u32.toString())
        // Negative zero counts as zero.
        assertTrue(Constants.isZero(ConstantScalar.float(F32, -0.0)))
        // A vector with a non-zero lane is not zero.
        assertFalse(Constants.isZero(vector(0, 1)))
    }
}
