package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.passes.ControlFlowGraph

internal object LoopInvariantCodeMotion {
    /**
     * The blocks of the loop [header] heads: the header, and every block that reaches a back edge
     * to it without passing it; null when no block the header dominates branches back to it.
     */
    fun loopBlocks(header: Block, cfg: ControlFlowGraph): Set<Block>? {
        val latches = cfg.structure.predecessorsOf(header).filter { cfg.dominates(header, it) }
        if (latches.isEmpty()) return null
        val body = linkedSetOf(header)
        val work = ArrayDeque(latches)
        while (work.isNotEmpty()) {
            val block = work.removeLast()
            if (body.add(block)) work += cfg.structure.predecessorsOf(block)
        }
        return body
    }
}
