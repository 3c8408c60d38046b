package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Value

/**
 * Rewrites the IR in place by substituting values.
 */
internal object IrRewriter {

    /**
     * Apply [replacements] throughout [function]: every operand reading a key becomes the value it
     * maps to, and the key's definition is dropped.
     *
     * Replacement targets are themselves resolved through the map, so a chain collapses in a single
     * pass — if `a → b` and `b → c` are recorded, uses of `a` end up reading `c`. A cyclic mapping
     * is cut off by the step limit in [resolve].
     */
    fun replace(function: IrFunction, replacements: Map<out Value, Value>) {
        if (replacements.isEmpty()) return

        for (block in function.blocks) {
            // Replaced definitions go away; every remaining use is redirected below.
            block.instructions.removeAll { it in replacements }
            for (instruction in block.instructions) {
                val operands = instruction.operands
                for (index in operands.indices) {
                    // Each operand is resolved through the whole chain, so one pass is enough.
                    operands[index] = resolve(operands[index], replacements)
                }
            }
        }
    }

    /**
     * Follow the replacement chain from [value] to where it settles, stopping at a self-mapping or
     * after 1000 steps.
     */
    fun resolve(value: Value, replacements: Map<out Value, Value>): Value {
        var current = value
        var steps = 0
        while (true) {
            val next = replacements[current] ?: return current
            // A cycle such as a → b, b → a ends after 1000 steps on whichever value it reached; a
            // self-mapping returns at once.
            if (next === current || ++steps > 1000) return current
            current = next
        }
    }

    /** Insert [instruction] immediately before [anchor], adopting its block. */
    fun insertBefore(anchor: Instruction, instruction: Instruction): Instruction {
        // The anchor must already sit in a block.
        val block = anchor.block!!
        instruction.block = block
        // Inserting at the anchor's index pushes the anchor one place later.
        block.instructions.add(block.instructions.indexOf(anchor), instruction)
        return instruction
    }
}
