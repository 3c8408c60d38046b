package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.ConstructKind
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.ControlFlowGraph
import gg.quavitia.msl.passes.Uses

/**
 * Sinks side-effect-free value computations into the latest block that
 * dominates all of their uses, without moving them into or out of a loop.
 *
 * Sinking is limited to loads of read-only values, access-chain address
 * arithmetic, and foldable non-terminator instructions.
 */
object CodeSinking {
    /**
     * Sinks every eligible instruction.  Returns `true` when anything moved.
     */
    fun run(function: IrFunction): Boolean {
        // The graph is built once, so moving an instruction changes no edges or dominators for the
        // rest of the pass.
        val cfg = ControlFlowGraph(function)
        // For every block, the headers of the loops that contain it.
        val loops = HashMap<Block, MutableSet<Block>>()
        for (header in cfg.reversePostorder) {
            if (header.construct != ConstructKind.Loop) continue
            // If any loop body cannot be computed, the pass gives up and moves nothing, not even
            // outside that loop.
            val body = LoopInvariantCodeMotion.loopBlocks(header, cfg) ?: return false
            for (block in body) {
                loops.getOrPut(block) { HashSet() }.add(header)
            }
        }
        val uses = Uses(function)
        var changed = false
        // Walk blocks bottom-up so an instruction only sees the final placement
        // of the users located further down the dominator tree.
        for (block in cfg.reversePostorder.asReversed()) {
            // Iterates over a copy because a sunk instruction is removed from this list mid-loop.
            for (inst in block.instructions.asReversed().toList()) {
                if (!movable(inst)) continue
                val users = uses.of(inst)
                if (users.isEmpty()) continue
                // The latest legal block is the nearest common dominator of
                // the use sites (a use in a phi counts as a use in the
                // corresponding predecessor).
                var target: Block? = null
                for (user in users) {
                    // A phi's targets list runs parallel to its operands, so every slot reading the
                    // value is a use in the predecessor it flows in from.
                    val sites = if (user.opcode == Opcode.Phi) user.targets.filterIndexed { slot, _ -> user.operands[slot] === inst }
                    else listOf(user.block!!)
                    for (site in sites) target = if (target == null) site else commonDominator(cfg, target, site)
                }
                val destination = target ?: continue
                if (destination === block) continue
                // Only downward moves are allowed: the new block must be dominated by the old one.
                if (!cfg.dominates(block, destination)) continue
                // Never move values across loop boundaries in either direction.
                if ((loops[destination] ?: emptySet<Block>()) != (loops[block] ?: emptySet<Block>())) continue
                block.instructions.remove(inst)
                // Insert right before the first user (or the destination terminator).
                val index = destination.instructions.indexOfFirst { it.opcode != Opcode.Phi && (it in users || it.isTerminator) }
                inst.block = destination
                destination.instructions.add(index, inst)
                changed = true
            }
        }
        return changed
    }

    private fun commonDominator(cfg: ControlFlowGraph, first: Block, second: Block): Block {
        var block: Block? = first
        // Climbs the dominator tree from `first` to the nearest block that also dominates
        // `second`.
        while (block != null && !cfg.dominates(block, second)) block = cfg.immediateDominator(block)
        return block ?: first
    }

    private fun movable(inst: Instruction): Boolean = when (inst.opcode) {
        Opcode.Load -> Purity.isReadOnly(inst.operands[0])
        // Phis must stay at the block head, and variables, stores and calls have effects that
        // depend on their position.
        Opcode.Phi, Opcode.Variable, Opcode.Store, Opcode.Call -> false
        Opcode.AccessChain -> true
        else -> !inst.isTerminator && Purity.isFoldable(inst)
    }
}
