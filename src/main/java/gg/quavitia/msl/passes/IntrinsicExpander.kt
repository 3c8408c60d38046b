package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrBuilder
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value

/** Rewrites one intrinsic [instruction] as ordinary IR, built before it by [builder]. */
internal class IntrinsicExpander(private val builder: IrBuilder, private val instruction: Instruction) {
    /** The value replacing the intrinsic, or null to leave it: only `Fma(a, b, c)` expands, to `a * b + c`. */
    fun expand(): Value? {
        if (instruction.intrinsic != Intrinsic.Fma) return null
        val (a, b, c) = instruction.operands
        val product = builder.binary(Opcode.FMul, instruction.type, a, b)
        return builder.binary(Opcode.FAdd, instruction.type, product, c)
    }
}
