/*
 * Runs a worklist fixed point over two queues: blocks that have just become executable, and
 * instructions whose lattice value changed. `visit` evaluates one instruction by opcode. Branches
 * feed `branchOn` and `markEdge`, which grow the executable block and edge sets, and every value
 * change goes through `update`, which re-queues the users. Once both queues are empty, constant
 * results in executable blocks are replaced by literals. Then any non-loop conditional branch or
 * switch left with one executable successor becomes a plain branch, and the phis of its dropped
 * successors lose their entries for that block.
 */
package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.ConstructKind
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Undef
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.Uses

/**
 * Sparse conditional constant propagation (Wegman-Zadeck).  Lattice-based
 * constant propagation that simultaneously discovers which CFG edges are
 * executable: a conditional branch whose condition turns out constant only
 * propagates the taken successor, so definitions reachable solely through the
 * dead edge stay constant.
 *
 * Executed constant conditions are rewritten to unconditional branches and
 * constant instructions replaced by literals.
 */
object ConditionalConstantPropagation {
    /**
     * Runs SCCP on one function.  Returns `true` when the function changed.
     */
    fun run(function: IrFunction): Boolean {
        // Gives the users to re-queue whenever an instruction's lattice value changes.
        val uses = Uses(function)
        // An instruction missing from this map reads as Unknown through `latticeOf`.
        val lattice = HashMap<Instruction, LatticeValue>()
        val executableBlocks = HashSet<Block>()
        // A phi only meets operands whose (predecessor, phi block) pair has been added here.
        val executableEdges = HashSet<Pair<Block, Block>>()
        val blockWork = ArrayDeque<Block>()
        val valueWork = ArrayDeque<Instruction>()

        // The entry block is executable from the start; every other block must be reached through
        // a marked edge.
        executableBlocks += function.entry
        blockWork += function.entry

        // Optimistic fixed point: values start unknown and only move down the lattice.
        while (blockWork.isNotEmpty() || valueWork.isNotEmpty()) {
            // Changed values are drained before the next block is taken, and the outer loop
            // repeats until neither queue has work.
            while (valueWork.isNotEmpty()) {
                visit(executableBlocks, executableEdges, lattice, valueWork, uses, blockWork, valueWork.removeFirst())
            }
            if (blockWork.isNotEmpty()) {
                // A block is queued only when it first becomes executable, so all of its
                // instructions are visited here exactly once; later visits come only through value
                // changes.
                for (inst in blockWork.removeFirst().instructions.toList()) {
                    visit(executableBlocks, executableEdges, lattice, valueWork, uses, blockWork, inst)
                }
            }
        }

        var changed = false

        // Materialize the discovered constants.
        val literals = HashMap<Instruction, IrConstant>()
        for ((inst, value) in lattice) {
            // Unknown and Overdefined entries carry no constant and are skipped.
            val constant = value.constant ?: continue
            // Values computed in blocks never found executable are left alone.
            if (inst.block !in executableBlocks) continue
            if (!Purity.isFoldable(inst)) continue
            literals[inst] = constant
        }
        if (literals.isNotEmpty()) {
            IrRewriter.replace(function, literals)
            changed = true
        }

        // Constant branch conditions -> single-successor branches.  Loop
        // headers keep their conditional branch.
        for (block in function.blocks) {
            if (block !in executableBlocks) continue
            val terminator = block.terminator ?: continue
            if (terminator.opcode != Opcode.CondBranch && terminator.opcode != Opcode.Switch) continue
            // Loop headers keep their conditional branch even when only one edge is live.
            if (block.construct == ConstructKind.Loop) continue
            // `distinct` stops a branch whose two targets are the same block from counting that
            // block twice.
            val taken = block.successors.distinct().filter { (block to it) in executableEdges }
            if (taken.size == 1) {
                // The phis of a dropped successor lose the incoming entries from this block.
                for (phi in (block.successors.distinct() - taken[0]).flatMap { it.phis }) {
                    // Walking indices backwards keeps the indices still to be visited valid after
                    // each `removeAt`.
                    for (index in phi.targets.indices.reversed()) if (phi.targets[index] === block) {
                        phi.operands.removeAt(index)
                        phi.targets.removeAt(index)
                    }
                }
                terminator.opcode = Opcode.Branch
                terminator.operands.clear()
                // Also drops a switch's case values, which a plain branch does not use.
                terminator.literals = Instruction.EMPTY
                terminator.targets.clear()
                terminator.targets += taken[0]
                // A selection header with one successor no longer selects, so its construct
                // marking is removed.
                if (block.construct == ConstructKind.Selection) {
                    block.clearConstruct()
                }
                changed = true
            }
        }
        return changed
    }

    private fun visit(
        blocks: HashSet<Block>,
        edges: HashSet<Pair<Block, Block>>,
        lattice: HashMap<Instruction, LatticeValue>,
        valueWork: ArrayDeque<Instruction>,
        uses: Uses,
        blockWork: ArrayDeque<Block>,
        inst: Instruction,
    ) {
        val parent = inst.block ?: return
        // Users queued from unreachable code are ignored until their block is marked and visited
        // in full.
        if (parent !in blocks) return
        when (inst.opcode) {
            Opcode.Phi -> {
                var value = LatticeValue.Unknown
                for (index in inst.operands.indices) {
                    // Operands arriving over edges not yet proven executable do not take part in
                    // the meet.
                    if ((inst.targets[index] to parent) in edges) {
                        value = value.meet(latticeOf(lattice, inst.operands[index]))
                    }
                }
                update(lattice, valueWork, uses, inst, value)
            }
            Opcode.Branch -> markEdge(blocks, edges, blockWork, valueWork, parent, inst.targets[0])
            // Target 0 is the true successor and target 1 the false one.
            Opcode.CondBranch -> branchOn(blocks, edges, blockWork, valueWork, parent, inst, latticeOf(lattice, inst.operands[0])) {
                inst.targets[if (it.asBoolean) 0 else 1]
            }
            Opcode.Switch -> branchOn(blocks, edges, blockWork, valueWork, parent, inst, latticeOf(lattice, inst.operands[0])) {
                switchTarget(inst, it)
            }
            Opcode.Return, Opcode.Unreachable -> Unit
            else -> {
                // Void results and non-foldable instructions can never become literals, so they go
                // straight to Overdefined.
                if (inst.type === IrVoid || !Purity.isFoldable(inst)) {
                    update(lattice, valueWork, uses, inst, LatticeValue.Overdefined)
                    return
                }
                val operands = inst.operands.map { latticeOf(lattice, it) }
                // `select` short-circuits on a constant condition.
                if (inst.opcode == Opcode.Select && operands[0].constant is ConstantScalar) {
                    val condition = operands[0].constant as ConstantScalar
                    update(lattice, valueWork, uses, inst, operands[if (condition.asBoolean) 1 else 2])
                    return
                }
                when {
                    operands.any { it.isOverdefined } -> update(lattice, valueWork, uses, inst, LatticeValue.Overdefined)
                    // Left Unknown with no lattice entry; the operand's later change re-queues
                    // this instruction.
                    operands.any { it.isUnknown } -> Unit // stay Unknown; revisited when operands settle
                    else -> {
                        val folded = ConstantFolding.fold(inst, operands.map { it.constant!! })
                        // A fold that cannot produce a constant is treated as Overdefined.
                        update(lattice, valueWork, uses, inst, if (folded != null) LatticeValue.of(folded) else LatticeValue.Overdefined)
                    }
                }
            }
        }
    }

    private fun branchOn(
        blocks: HashSet<Block>,
        edges: HashSet<Pair<Block, Block>>,
        blockWork: ArrayDeque<Block>,
        valueWork: ArrayDeque<Instruction>,
        parent: Block,
        inst: Instruction,
        condition: LatticeValue,
        target: (ConstantScalar) -> Block,
    ) {
        // A scalar constant marks one edge, Overdefined or a non-scalar constant marks all of
        // them, and Unknown marks none.
        when (val constant = condition.constant) {
            is ConstantScalar -> markEdge(blocks, edges, blockWork, valueWork, parent, target(constant))
            else -> if (condition.isOverdefined || condition.constant != null) {
                // Overdefined conditions and non-scalar constants: keep all edges.
                for (successor in inst.targets) markEdge(blocks, edges, blockWork, valueWork, parent, successor)
            }
            // Unknown condition: wait for evidence.
        }
    }

    private fun markEdge(
        blocks: HashSet<Block>,
        edges: HashSet<Pair<Block, Block>>,
        blockWork: ArrayDeque<Block>,
        valueWork: ArrayDeque<Instruction>,
        from: Block,
        to: Block,
    ) {
        // An edge that is already marked changes nothing.
        if (!edges.add(from to to)) return
        // A newly reached block gets a full visit. An already live block only needs its phis
        // re-met, because its other instructions do not depend on incoming edges.
        if (blocks.add(to)) {
            blockWork += to
        } else {
            // A new edge changes the phi meets in the target block.
            for (phi in to.phis) valueWork += phi
        }
    }

    private fun switchTarget(inst: Instruction, selector: ConstantScalar): Block {
        // Target 0 is the default; case value i maps to target i + 1. For example, with case
        // values [3, 7] a selector of 7 matches index 1 and picks targets[2], while a non-integer
        // selector always goes to the default.
        val type = selector.type as? IrInt ?: return inst.targets[0]
        val index = inst.literals.indexOfFirst { ConstantScalar.int(type, it).bits == selector.bits }
        return if (index < 0) inst.targets[0] else inst.targets[index + 1]
    }

    /**
     * Undef, constants the folder cannot handle, and any other non-instruction value are
     * Overdefined.
     */
    private fun latticeOf(lattice: HashMap<Instruction, LatticeValue>, value: Value): LatticeValue = when (value) {
        is Instruction -> lattice[value] ?: LatticeValue.Unknown
        is Undef -> LatticeValue.Overdefined
        is IrConstant -> if (ConstantFolding.isFoldable(value)) LatticeValue.of(value) else LatticeValue.Overdefined
        else -> LatticeValue.Overdefined
    }

    private fun update(
        lattice: HashMap<Instruction, LatticeValue>,
        valueWork: ArrayDeque<Instruction>,
        uses: Uses,
        inst: Instruction,
        value: LatticeValue,
    ) {
        val old = lattice[inst] ?: LatticeValue.Unknown
        // Meeting with the old value means an entry can only move down the lattice.
        val merged = old.meet(value)
        // Users are re-queued only on a real change, which bounds the number of iterations.
        if (merged.isOverdefined != old.isOverdefined || merged.constant != old.constant) {
            lattice[inst] = merged
            valueWork += uses.of(inst)
        }
    }
}
