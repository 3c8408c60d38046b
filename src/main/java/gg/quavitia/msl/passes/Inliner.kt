/*
 * Inlines calls into the module's entry-point functions, then removes every function that is not
 * an entry point. `inline` splits the calling block at the call, clones the callee between the two
 * halves, turns the callee's returns into branches to the second half and records what replaces
 * the call's result. `resolve` applies those replacements once all of an entry's blocks have been
 * visited.
 */
package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrModule
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value

object Inliner {
    fun run(module: IrModule) {
        val entries = module.entryPoints.map { it.function }.toSet()

        for (entry in entries) {
            val results = mutableMapOf<Value, Value>()
            var i = 0
            // The size is re-read on every step because `inline` inserts the callee's blocks and a
            // continuation block after the current one. Those blocks are visited later, which
            // inlines nested calls and any further calls that were moved into the continuation.
            while (i < entry.blocks.size) {
                val block = entry.blocks[i]
                val call = block.instructions.firstOrNull { it.opcode == Opcode.Call }
                if (call != null) inline(entry, call, results)
                i++
            }
            if (results.isNotEmpty()) resolve(entry, results)
        }

        module.functions.retainAll { it in entries }
    }

    /**
     * Chains arise when an inlined callee returned the result of another call that was itself
     * inlined later. If results maps call A to call B and B to x, an operand A becomes x.
     */
    private fun resolve(function: IrFunction, results: Map<Value, Value>) {
        for (instruction in function.instructions()) {
            for (j in instruction.operands.indices) {
                var value = instruction.operands[j]
                // Follow chained replacements to the final value
                while (true) {
                    val next = results[value] ?: break
                    value = next
                }
                instruction.operands[j] = value
            }
        }
    }

    private fun inline(function: IrFunction, call: Instruction, results: MutableMap<Value, Value>) {
        val home = call.block!!
        val callee = call.callee!!

        val callIndex = home.instructions.indexOf(call)

        // Instructions after the call move to a new block placed right after home, and the call
        // itself is dropped.
        val continuation = Block("${home.name}.after")
        continuation.function = function
        function.blocks.add(function.blocks.indexOf(home) + 1, continuation)
        val tail = home.instructions.subList(callIndex + 1, home.instructions.size).toList()
        home.instructions.subList(callIndex, home.instructions.size).clear()
        for (instruction in tail) {
            instruction.block = continuation
            continuation.instructions.add(instruction)
        }
        // The continuation now ends with home's old terminator, so it takes home's
        // structured-control data. The phis in its successors must then name it as their
        // predecessor instead of home.
        continuation.copyConstructFrom(home)
        home.clearConstruct()
        for (successor in continuation.successors.distinct()) successor.phis.forEach {
            it.replaceTarget(home, continuation)
        }

        val mapping = mutableMapOf<Value, Value>()
        callee.parameters.forEachIndexed { i, parameter -> mapping[parameter] = call.operands[i] }

        val blocks = callee.blocks.associateWith { block ->
            Block("${callee.name}.${block.name}").also { it.function = function }
        }
        val cloned = mutableListOf<Instruction>()
        val returns = mutableListOf<Pair<Instruction, Block>>()

        for (template in callee.blocks) {
            val block = blocks.getValue(template)
            block.construct = template.construct
            block.merge = template.merge?.let { blocks[it] }
            block.continueTarget = template.continueTarget?.let { blocks[it] }

            for (original in template.instructions) {
                // Operands still refer to callee values at this point. They are remapped after all
                // blocks are cloned, since an operand may refer to an instruction cloned later.
                val copy = Instruction(
                    original.opcode,
                    original.type,
                    original.operands
                ).also {
                    it.literals = original.literals
                    it.intrinsic = original.intrinsic
                    it.callee = original.callee
                    it.name = original.name
                    it.targets += original.targets.map(blocks::getValue)
                }
                mapping[original] = copy
                cloned += copy
                // Variables are hoisted into the caller's entry block
                if (original.opcode == Opcode.Variable) {
                    copy.block = function.entry
                    function.entry.instructions.add(0, copy)
                } else {
                    copy.block = block
                    block.instructions += copy
                }
                if (original.opcode == Opcode.Return) returns += copy to block
            }
        }

        for (instruction in cloned) instruction.replaceOperands(mapping)

        var value: Value? = null
        val returned = mutableListOf<Pair<Value, Block>>()
        // Each return becomes a branch to the continuation, and its value, if any, is paired with
        // the block it came from.
        for ((ret, block) in returns) {
            ret.operands.firstOrNull()?.let { returned += it to block }
            block.instructions.remove(ret)
            val branch = Instruction(Opcode.Branch, IrVoid)
            branch.targets += continuation
            branch.block = block
            block.instructions += branch
        }
        if (call.type != IrVoid) {
            // With one return its value is used directly. Otherwise a phi at the start of the
            // continuation selects by predecessor: returns in blocks b1 and b2 give phi(v1 from
            // b1, v2 from b2).
            value = if (returned.size == 1) {
                returned[0].first
            } else {
                val phi = Instruction(Opcode.Phi, call.type, returned.map { it.first })
                phi.targets += returned.map { it.second }
                phi.block = continuation
                continuation.instructions.add(0, phi)
                phi
            }
        }

        val enter = Instruction(Opcode.Branch, IrVoid).also {
            it.targets += blocks.getValue(callee.entry)
            it.block = home
        }
        home.instructions += enter

        val calleeIndex = function.blocks.indexOf(home) + 1
        function.blocks.addAll(calleeIndex, callee.blocks.map(blocks::getValue))

        if (value != null) results[call] = value
    }
}
