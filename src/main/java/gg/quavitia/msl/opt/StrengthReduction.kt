package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Constants
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrBuilder
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.Uses

/**
 * Replaces expensive math by cheaper equivalents in the IR.
 *  - `a / c` by a non-constant `c` that is divided by at least twice (same type) becomes
 *    `a * (1/c)`, sharing one reciprocal; 64-bit floats are left alone.
 *  - `x * (2^n − 1)` → `(x << n) − x`, `x * (2^n + 1)` → `(x << n) + x`.
 */
class StrengthReduction(
    /** Whether an intrinsic is native for the given instruction on the target. */
    private val isNative: (Intrinsic, Instruction) -> Boolean,
) {
    fun run(function: IrFunction): Boolean {
        val uses = Uses(function)
        val b = IrBuilder(function)
        val replacements = HashMap<Instruction, Value>()
        // The shared 1/c of each divisor and type.
        val reciprocals = HashMap<Pair<Value, IrType>, Instruction>()
        // Iterates a copy because the builder inserts instructions into the block.
        for (block in function.blocks) for (inst in block.instructions.toList()) {
            b.positionBefore(inst)
            val replacement = when {
                inst.opcode == Opcode.FDiv -> reciprocal(b, inst, uses, reciprocals)
                inst.opcode == Opcode.IMul -> multiply(b, inst)
                else -> null
            }
            if (replacement != null) replacements[inst] = replacement
        }
        if (replacements.isEmpty()) return false
        IrRewriter.replace(function, replacements)
        return true
    }

    /** `a/c → a*(1/c)` when the non-constant divisor `c` divides at least twice with the same type. */
    private fun reciprocal(b: IrBuilder, inst: Instruction, uses: Uses, reciprocals: MutableMap<Pair<Value, IrType>, Instruction>): Value? {
        val (a, c) = inst.operands
        // Skips a constant divisor, and a dividend of one, which already is the reciprocal.
        if (c is IrConstant || isOne(a)) return null
        val float = inst.type.scalar
        if (float is IrFloat && float.bits == 64) return null
        // Counts divisions by this same c with the same type, this one included.
        val divisions = uses.of(c).count { it.opcode == Opcode.FDiv && it.operands[1] == c && it.type == inst.type }
        if (divisions < 2) return null
        // 1/c, computed once right after c is defined (after the phis of its block), or atop the entry
        // block for a parameter, so it dominates every division by c; then multiplied into the dividend.
        val inverse = reciprocals.getOrPut(c to inst.type) {
            val instructions = ((c as? Instruction)?.block ?: b.function.entry).instructions
            b.positionBefore(instructions.drop(instructions.indexOf(c) + 1).first { it.opcode != Opcode.Phi })
            b.binary(Opcode.FDiv, inst.type, Constants.splat(inst.type, Constants.one(inst.type.scalar)), c)
        }
        b.positionBefore(inst)
        return b.binary(Opcode.FMul, inst.type, a, inverse)
    }

    private fun isOne(value: Value): Boolean {
        if (value !is IrConstant) return false
        return Constants.scalars(value).all { it == Constants.one(it.type.scalar) }
    }

    /** Decompose `x * c` into a shift and an add or subtract when `c` is `2^n − 1` or `2^n + 1`. */
    private fun multiply(b: IrBuilder, inst: Instruction): Value? {
        val integer = inst.type as? IrInt ?: return null
        val index = inst.operands.indexOfFirst { it is ConstantScalar }
        if (index < 0) return null
        val constant = (inst.operands[index] as ConstantScalar).bits
        val x = inst.operands[1 - index]
        // For 64 bits, 1L shl 64 yields 1, not 2^64, so the mask is all ones.
        val mask = if (integer.bits == 64) -1L else (1L shl integer.bits) - 1  // compare in the operand's width
        val c = constant and mask
        // Below 3 nothing is gained; a 64-bit negative constant stays negative here and is
        // skipped.
        if (c <= 2) return null
        // Index of the highest set bit: for 9, n = 3 and 9 = 8 + 1 gives (x << 3) + x.
        val n = 63 - c.countLeadingZeroBits()
        return when {
            c == (1L shl n) + 1 -> b.binary(Opcode.IAdd, integer, multiplyShifted(b, integer, x, n), x)
            // For 7, n = 2 and 7 = 8 − 1 gives (x << 3) − x; the shift must stay below the width.
            c == (1L shl (n + 1)) - 1 && n + 1 < integer.bits ->
                b.binary(Opcode.ISub, integer, multiplyShifted(b, integer, x, n + 1), x)
            else -> null
        }
    }

    private fun multiplyShifted(b: IrBuilder, type: IrInt, x: Value, amount: Int): Value =
        b.binary(Opcode.Shl, type, x, ConstantScalar.int(type, amount))
}
