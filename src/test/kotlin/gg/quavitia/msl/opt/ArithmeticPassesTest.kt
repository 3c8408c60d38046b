/*
 * Tests the arithmetic rewrite passes FmaFormation, Reassociation and StrengthReduction. Each test
 * builds small expressions over the parameters, runs one pass, then compares the printed form of
 * each resulting value with the expected text. rewrite takes the pass as a function over
 * IrFunction and a builder block; the list that block returns names the values to print, so each
 * expected string lines up with one list entry. The TestIr extensions mul, add and sub let one
 * expression shape be written for I32, F32 and the 64-bit float. Strength reduction across blocks
 * is checked on a hand-built conditional branch.
 */
package gg.quavitia.msl.opt

import gg.quavitia.msl.F32
import gg.quavitia.msl.I32
import gg.quavitia.msl.TestIr
import gg.quavitia.msl.f32
import gg.quavitia.msl.i32
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrBool
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.rewrite
import gg.quavitia.msl.show
import kotlin.test.Test
import kotlin.test.assertEquals

class ArithmeticPassesTest {
    /**
     * A 64-bit float type. The expectations show FMA formation and reassociation leaving
     * expressions of this type as they are.
     */
    private val f64 = IrFloat(64)
    private val a = Parameter("a", F32)
    private val b = Parameter("b", F32)
    private val c = Parameter("c", F32)
    private val x = Parameter("x", I32)
    private val y = Parameter("y", I32)
    private val d = Parameter("d", f64)

    /**
     * Each helper emits the integer opcode only for exactly I32; every other type, the 64-bit
     * float included, gets the float opcode.
     */
    private fun TestIr.mul(type: IrType, l: Value, r: Value) = op(if (type == I32) Opcode.IMul else Opcode.FMul, type, l, r)
    private fun TestIr.add(type: IrType, l: Value, r: Value) = op(if (type == I32) Opcode.IAdd else Opcode.FAdd, type, l, r)
    private fun TestIr.sub(type: IrType, l: Value, r: Value) = op(if (type == I32) Opcode.ISub else Opcode.FSub, type, l, r)

    /**
     * The predicate passed to FmaFormation decides whether a candidate is fused. This one accepts
     * every candidate; fmaOperandOrderAndNegation shows that a predicate returning false leaves
     * the add unfused.
     */
    private val fma: (IrFunction) -> Unit = { FmaFormation { _, _ -> true }.run(it) }

    @Test
    fun fmaFormation() {
        // Expected results in order: a*b+c fuses; a*b-c fuses with the addend negated; the 64-bit
        // sum stays; a sum over a product that has a second user stays; and a sum read through a
        // Bitcast stays.
        assertEquals(
            listOf("Fma(a, b, c)", "Fma(a, b, FNeg(c))", "FAdd(FMul(d, d), d)", "FAdd(FMul(a, b), c)", "Bitcast(FAdd(FMul(a, b), c))"),
            rewrite(fma) {
                // This product is also the last list entry, so it has a second user. dropLast(1)
                // removes its own printed form from the comparison.
                val shared = mul(F32, a, b)
                listOf(
                    add(F32, mul(F32, a, b), c), sub(F32, mul(F32, a, b), c), add(f64, mul(f64, d, d), d),
                    add(F32, shared, c), op(Opcode.Bitcast, I32, add(F32, mul(F32, a, b), c)), shared,
                )
            }.dropLast(1),
        )
    }

    @Test
    fun fmaOperandOrderAndNegation() {
        // The product may sit on either side of the add, and c - a*b negates a multiplicand. A
        // constant subtrahend is negated into the addend, so 2 becomes -2.0. Subtracting FNeg(c)
        // cancels to +c, and when both sides are products the left one is fused.
        assertEquals(
            listOf("Fma(a, b, c)", "Fma(FNeg(a), b, c)", "Fma(a, b, -2.0)", "Fma(a, b, c)", "Fma(a, b, FMul(b, c))"),
            rewrite(fma) {
                listOf(
                    add(F32, c, mul(F32, a, b)), sub(F32, c, mul(F32, a, b)), sub(F32, mul(F32, a, b), f32(2)),
                    sub(F32, mul(F32, a, b), op(Opcode.FNeg, F32, c)), add(F32, mul(F32, a, b), mul(F32, b, c)),
                )
            },
        )
        // With a predicate that rejects every candidate, the same a*b+c stays an FAdd over an
        // FMul.
        assertEquals(
            listOf("FAdd(FMul(a, b), c)"),
            rewrite({ FmaFormation { _, _ -> false }.run(it) }) { listOf(add(F32, mul(F32, a, b), c)) },
        )
    }

    private val reassociate: (IrFunction) -> Unit = { Reassociation.run(it) }

    @Test
    fun reassociation() {
        // Like terms are merged by summing coefficients, so x*3 + x*2 gives x*5. Constants are
        // gathered, so 1+2+3 gives 6. An operand that appears twice under Xor cancels, leaving y.
        assertEquals(
            listOf("IAdd(IMul(x, 5), y)", "IAdd(x, 6)", "y"),
            rewrite(reassociate) {
                listOf(
                    add(I32, add(I32, mul(I32, x, i32(3)), mul(I32, x, i32(2))), y),
                    add(I32, add(I32, add(I32, i32(1), x), i32(2)), i32(3)),
                    op(Opcode.Xor, I32, op(Opcode.Xor, I32, x, y), x),
                )
            },
        )
    }

    @Test
    fun reassociationRules() {
        // Added to itself, 0x7FFFFFFF gives 0xFFFFFFFE, which wraps in 32 bits to -2; hence the
        // expected IMul(x, -2).
        val twice = ConstantScalar.int(I32, 0x7FFFFFFF)
        // Expected results, in the order of the list below: x+x becomes x*2; y - 3x - x gives y +
        // x*(-4); y + 3x - 3x gives y; 1+x+2-3 gives x; a zero factor gives 0; a repeated And
        // operand is dropped; x^x gives 0; x+1 stays; F32 terms merge too; a + (-c) + c gives a;
        // and the 64-bit sum stays.
        assertEquals(
            listOf(
                "IMul(x, 2)", "IAdd(y, IMul(x, -4))", "y", "x", "0", "And(x, y)", "0", "IAdd(x, 1)",
                "FMul(a, 5.0)", "a", "FAdd(FAdd(d, d), d)", "IAdd(IMul(x, -2), y)", "IAdd(IMul(IAdd(x, y), 2), x)",
            ),
            rewrite(reassociate) {
                // This sum is used twice, so it is kept as one term with coefficient 2 rather than
                // split into x and y, giving (x+y)*2 + x.
                val shared = add(I32, x, y)
                listOf(
                    add(I32, x, x),
                    sub(I32, sub(I32, y, mul(I32, x, i32(3))), x),
                    sub(I32, add(I32, y, mul(I32, x, i32(3))), mul(I32, x, i32(3))),
                    sub(I32, add(I32, add(I32, i32(1), x), i32(2)), i32(3)),
                    mul(I32, mul(I32, x, i32(0)), i32(2)),
                    op(Opcode.And, I32, op(Opcode.And, I32, x, y), x),
                    op(Opcode.Xor, I32, x, x),
                    add(I32, x, i32(1)),
                    add(F32, mul(F32, a, f32(3)), mul(F32, a, f32(2))),
                    add(F32, add(F32, a, op(Opcode.FNeg, F32, c)), c),
                    add(f64, add(f64, d, d), d),
                    add(I32, add(I32, mul(I32, x, twice), mul(I32, x, twice)), y),
                    add(I32, add(I32, shared, x), shared),
                )
            },
        )
    }

    /**
     * A predicate that accepts every candidate.
     */
    private val reduce: (IrFunction) -> Unit = { StrengthReduction { _, _ -> true }.run(it) }

    @Test
    fun strengthReduction() {
        // Hand-built function: entry branches to left or right, and each arm returns its own
        // parameter divided by c.
        val ir = TestIr("main", a, b, c)
        val (entry, left, right) = listOf("entry", "left", "right").map { ir.block(it) }
        // Each element is the ret instruction of one arm. Its first operand is the returned
        // quotient, which the pass replaces.
        val products = listOf(left to a, right to b).map { (arm, dividend) ->
            ir.at(arm)
            ir.ret(ir.op(Opcode.FDiv, F32, dividend, c))
        }
        ir.at(entry)
        ir.condBranch(Parameter("flag", IrBool), left, right)
        // The pass runs directly on the function, because the checks below inspect instructions
        // rather than printed text.
        reduce(ir.function)
        // One 1/c atop the entry block, read by the multiply in each arm.
        val reciprocal = entry.instructions[0]
        // Each quotient becomes a multiply by 1/c.
        assertEquals(listOf("FMul(a, FDiv(1.0, c))", "FMul(b, FDiv(1.0, c))"), products.map { show(it.operands[0]) })
        // Both multiplies read the very same reciprocal instruction, so 1/c is computed once, in
        // entry, which both arms pass through.
        assertEquals(listOf(reciprocal, reciprocal), products.map { (it.operands[0] as Instruction).operands[1] })
        // Multiplying by 7 becomes x<<3 minus x (8-1), and by 9 becomes x<<3 plus x (8+1), with
        // the constant accepted on either side. Multiplying by 2 stays a multiply.
        assertEquals(
            listOf("ISub(Shl(x, 3), x)", "IAdd(Shl(x, 3), x)", "IMul(x, 2)"),
            rewrite(reduce) { listOf(mul(I32, x, i32(7)), mul(I32, i32(9), x), mul(I32, x, i32(2))) },
        )
    }

    @Test
    fun strengthReductionLeavesWhatGainsNothing() {
        // Per the expectations, these are left alone: a/b, both divisions by the constant 2, a
        // bare 1/c, both 64-bit divisions, and x times 0xFFFFFFFF (which prints as -1 in 32 bits).
        // a/c, next to an existing 1/c, becomes a multiply by 1/c.
        assertEquals(
            listOf("FDiv(a, b)", "FDiv(a, 2.0)", "FDiv(b, 2.0)", "FDiv(1.0, c)", "FMul(a, FDiv(1.0, c))", "FDiv(d, d)", "FDiv(c, d)", "IMul(x, -1)"),
            rewrite(reduce) {
                listOf(
                    op(Opcode.FDiv, F32, a, b), op(Opcode.FDiv, F32, a, f32(2)), op(Opcode.FDiv, F32, b, f32(2)),
                    op(Opcode.FDiv, F32, f32(1), c), op(Opcode.FDiv, F32, a, c),
                    op(Opcode.FDiv, f64, d, d), op(Opcode.FDiv, f64, c, d),
                    mul(I32, x, ConstantScalar.int(I32, 0xFFFFFFFFL)),
                )
            },
        )
    }
}
