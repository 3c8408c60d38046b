package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.opt.StructuredBlocks

/** The blocks reachable from a function's entry, in reverse postorder, with their dominators. */
internal class ControlFlowGraph(function: IrFunction) {
    val structure = StructuredBlocks(function)
    val reversePostorder: List<Block>
    private val dominators = HashMap<Block, Block>()

    init {
        val postorder = ArrayList<Block>()
        val seen = HashSet<Block>()
        fun visit(block: Block) {
            if (!seen.add(block)) return
            block.successors.forEach(::visit)
            postorder += block
        }
        visit(function.entry)
        reversePostorder = postorder.asReversed()
        val order = reversePostorder.withIndex().associate { it.value to it.index }
        // Iterates to a fixed point, intersecting the dominators of the processed predecessors.
        dominators[function.entry] = function.entry
        var changed = true
        while (changed) {
            changed = false
            for (block in reversePostorder.drop(1)) {
                var dominator: Block? = null
                for (predecessor in structure.predecessorsOf(block)) {
                    if (predecessor !in dominators) continue
                    dominator = if (dominator == null) predecessor else intersect(predecessor, dominator, order)
                }
                if (dominator != null && dominators[block] !== dominator) {
                    dominators[block] = dominator
                    changed = true
                }
            }
        }
    }

    private fun intersect(first: Block, second: Block, order: Map<Block, Int>): Block {
        var a = first
        var b = second
        while (a !== b) {
            while (order.getValue(a) > order.getValue(b)) a = dominators.getValue(a)
            while (order.getValue(b) > order.getValue(a)) b = dominators.getValue(b)
        }
        return a
    }

    /** Null for the entry and for blocks the entry does not reach. */
    fun immediateDominator(block: Block): Block? = dominators[block]?.takeIf { it !== block }

    /** Whether every path from the entry to [b] passes [a]; a block dominates itself. */
    fun dominates(a: Block, b: Block): Boolean {
        var block: Block? = b
        while (block != null) {
            if (block === a) return true
            block = immediateDominator(block)
        }
        return false
    }
}
