package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.IrFunction

/**
 * The function's CFG: predecessor lists and which blocks are structural — a `merge` or
 * `continue` target of some block.
 */
internal class StructuredBlocks(function: IrFunction) {
    val predecessors = HashMap<Block, MutableList<Block>>()
    val structural = HashSet<Block>()

    init {
        for (block in function.blocks) {
            // distinct keeps a block listed once even when several of its edges reach the same
            // successor.
            for (successor in block.successors.distinct()) predecessors.getOrPut(successor) { ArrayList() }.add(block)
            block.merge?.let { structural.add(it) }
            block.continueTarget?.let { structural.add(it) }
        }
    }

    /**
     * Empty for blocks nothing branches to.
     */
    fun predecessorsOf(block: Block): List<Block> = predecessors[block] ?: emptyList()
}
