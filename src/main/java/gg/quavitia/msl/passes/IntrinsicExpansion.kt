/*
 * Replaces intrinsic instructions rejected by the isNative predicate with code built by
 * IntrinsicExpander. It repeats in rounds because an expansion may itself emit further intrinsics.
 */
package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrBuilder
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value

class IntrinsicExpansion(private val isNative: (Intrinsic, Instruction) -> Boolean) {
    fun run(function: IrFunction) {
        var pass = 0
        // Runs at most 16 rounds and stops earlier once a round expands nothing.
        while (pass++ < 16) {
            val replaced = mutableMapOf<Value, Value>()
            for (block in function.blocks.toList()) {
                for (instruction in block.instructions.toList()) {
                    if (instruction.opcode != Opcode.Intrinsic) continue
                    val intrinsic = instruction.intrinsic!!
                    if (isNative(intrinsic, instruction)) continue
                    // The builder is positioned before the intrinsic, so the expansion lands in
                    // its place. A null result leaves the intrinsic untouched.
                    val expander = IntrinsicExpander(
                        IrBuilder(function).apply { positionBefore(instruction) },
                        instruction
                    )
                    val result = expander.expand() ?: continue
                    replaced[instruction] = result
                    block.instructions.remove(instruction)
                }
            }
            if (replaced.isEmpty()) return

            for (instruction in function.instructions()) {
                instruction.replaceOperands(replaced)
            }
        }
    }
}
