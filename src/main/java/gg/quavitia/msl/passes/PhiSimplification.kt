package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Undef
import gg.quavitia.msl.ir.Value

/**
 * Removes phi nodes that have one dominating incoming value, and replaces phi nodes whose only
 * incoming values are themselves or undefined with an undefined value.
 */
object PhiSimplification {
    fun run(function: IrFunction) {
        val cfg = ControlFlowGraph(function)
        // Repeats because removing one phi can leave another phi with a single incoming value;
        // stops when a pass finds nothing to replace.
        while (true) {
            val replacements = HashMap<Value, Value>()
            for (block in function.blocks) {
                for (phi in block.phis) {
                    // Self-references and undefs add nothing, and distinct() makes a value
                    // arriving from several predecessors count once.
                    val incoming = phi.operands
                        .filter { operand -> operand !== phi && operand !is Undef }
                        .distinct()
                    val replacement = when {
                        incoming.size == 1 && dominates(cfg, incoming[0], block) -> incoming[0]
                        // A phi with no operands at all is kept.
                        incoming.isEmpty() && phi.operands.isNotEmpty() -> Undef(phi.type)
                        else -> null
                    }
                    if (replacement != null && replacement !== phi) {
                        replacements[phi] = replacement
                    }
                }
            }
            if (replacements.isEmpty()) return
            for (block in function.blocks) {
                block.instructions.removeAll { instruction ->
                    instruction.opcode == Opcode.Phi && instruction in replacements
                }
            }
            for (instruction in function.instructions()) {
                for (index in instruction.operands.indices) {
                    var value = instruction.operands[index]
                    // Follow chains of replaced phis to the final value.
                    while (true) {
                        val replacement = replacements[value] ?: break
                        value = replacement
                    }
                    instruction.operands[index] = value
                }
            }
        }
    }

    private fun dominates(cfg: ControlFlowGraph, value: Value, block: Block): Boolean {
        // Non-instructions and instructions outside any block count as dominating.
        val definition = value as? Instruction ?: return true
        val definitionBlock = definition.block ?: return true
        // Nothing of the phi's own block dominates it: another phi there arrives on a back edge,
        // and other instructions come later.
        return definitionBlock !== block && cfg.dominates(definitionBlock, block)
    }
}
