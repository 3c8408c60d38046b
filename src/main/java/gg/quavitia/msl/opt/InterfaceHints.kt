package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.EntryPoint
import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrVector
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.Uses
import gg.quavitia.msl.source.Diagnostics
import gg.quavitia.msl.source.SourceLocation

/**
 * Static review of an entry point's shader interface. Every finding is reported as a performance
 * hint, never as an error.
 *
 * The findings:
 *
 *  - An input nothing reads.
 *  - A vector input of which only some lanes are read.
 *  - An output nothing writes.
 *  - An output that is always one compile-time constant.
 *  - A buffer or texture binding that nothing uses.
 *  - A run of work that depends only on constant data, and so could be done once on the CPU.
 *
 * Each finding is deliberately conservative: when it cannot rule out an indirect use it stays
 * silent rather than recommend something unsound.
 */
internal object InterfaceHints {

    /**
     * Indexed by lane number, so lane 2 prints as z.
     */
    private const val LANES = "xyzw"

    /** Fewer than this many instructions of CPU-foldable work is not worth saying anything about. */
    private const val UNIFORM_THRESHOLD = 4

    /**
     * The uniform-work check runs once per entry point; every other check runs once per interface
     * variable.
     */
    fun report(entry: EntryPoint, diagnostics: Diagnostics) {
        val uses = Uses(entry.function)
        val at = "${entry.stage.keyword} function '${entry.name}'"

        uniformWork(entry, at, diagnostics)
        entry.interfaceVariables.forEach { variable ->
            val global = variable as GlobalVariable
            val info = global.interfaceInfo
            // A missing or empty interface name falls back to the global's own name.
            val name = info?.name?.takeIf { it.isNotEmpty() } ?: global.name
            when {
                // Resources are tested first, so a bound global never also gets an input or output
                // hint.
                global.resource != null -> {
                    if (!referenced(global, uses)) {
                        hint(diagnostics, "$at: resource '${global.name}' is bound but never used; " +
                                "removing it would free a binding slot")
                    }
                }
                // Built-in inputs are never reported.
                global.storage == StorageClass.Input && info != null && info.builtin == null ->
                    input(global, name, uses, at, diagnostics)
                global.storage == StorageClass.Output && info != null ->
                    output(global, name, uses, at, diagnostics)
            }
        }
    }

    /**
     * Flags an input that is never read, or a vector input of which only some lanes are read.
     */
    private fun input(global: GlobalVariable, name: String, uses: Uses, at: String, diagnostics: Diagnostics) {
        // A load whose result nothing uses does not count as a read.
        val loads = loads(global, uses).filter { uses.isUsed(it) }
        if (loads.isEmpty()) {
            hint(diagnostics, "$at: input '$name' is never read; removing it from the interface " +
                    "would save an interpolant/attribute fetch")
            return
        }
        // Only vector inputs get the lane analysis; other types stop after the never-read check.
        val type = global.valueType as? IrVector ?: return

        val lanes = HashSet<Int>()
        for (load in loads) {
            // Any read the lanes cannot be pinned for drops the whole lane hint, rather than risk
            // calling a read lane unused.
            val pointer = load.operands[0]
            if (pointer !== global) {
                // Read through an access chain: the lane is evident only for a literal index.
                val chain = pointer as? Instruction ?: return
                val index = chain.operands.getOrNull(1) as? ConstantScalar ?: return
                // Operand 0 is the base and operand 1 the only index; a longer chain indexes past
                // a single lane.
                if (chain.opcode != Opcode.AccessChain || chain.operands.size != 2) return
                lanes += index.bits.toInt()
                continue
            }
            // Every consumer of a whole-vector load must be a single-lane extract or a shuffle;
            // any other use may read all lanes.
            for (read in uses.of(load)) {
                when (read.opcode) {
                    Opcode.CompositeExtract ->
                        if (read.literals.size == 1) lanes += read.literals[0] else return
                    // Shuffle literals index both operands laid end to end: with two vec4
                    // operands, lane 5 is lane 1 of the second. Both slots are checked because a
                    // load may be shuffled with itself.
                    Opcode.VectorShuffle -> read.literals.forEach { lane ->
                        val first = (read.operands[0].type as IrVector).count
                        if (read.operands[0] === load) {
                            if (lane < type.count) lanes += lane
                        }
                        if (read.operands[1] === load) {
                            if (lane >= first) lanes += lane - first
                        }
                    }
                    else -> return
                }
            }
        }
        // Every lane is read, so there is nothing to narrow.
        if (lanes.size >= type.count) return

        // For example, lanes {2, 0} print as ".xz".
        val used = lanes.sorted().joinToString("") { LANES[it].toString() }
        hint(diagnostics, "$at: only components .$used of input '$name' (${type.count} components) " +
                "are read; narrowing it would reduce interpolation cost")
    }

    /**
     * An output that is accessed through an access chain is skipped once it is known to be
     * written: its writes cannot be traced to a single value.
     */
    private fun output(global: GlobalVariable, name: String, uses: Uses, at: String, diagnostics: Diagnostics) {
        // Only stores of the whole variable count as writes here.
        val writes = uses.of(global).filter { it.opcode == Opcode.Store && it.operands[0] === global }
        val partial = uses.of(global).any { it.opcode == Opcode.AccessChain }

        when {
            writes.isEmpty() && !partial ->
                hint(diagnostics, "$at: output '$name' is never written; its value is undefined and it could be removed")
            // Writes through an access chain may build the value piecewise, so neither "never
            // written" nor "constant" can be claimed.
            partial -> Unit
            else -> {
                // Storing the same value at several sites still counts as one value.
                val values = writes.map { it.operands[1] }.distinct()
                // A mix of values, or one non-constant value, gives no hint.
                val constant = values.singleOrNull() as? IrConstant ?: return
                hint(diagnostics, "$at: output '$name' is always $constant; the consumer could use " +
                        "the constant directly and drop this varying")
            }
        }
    }

    /**
     * Work that uses only uniform data and constants — computable on the CPU once per draw instead
     * of on the GPU once per invocation.
     */
    private fun uniformWork(entry: EntryPoint, at: String, diagnostics: Diagnostics) {
        // Instructions are marked in listing order, so an operand not yet seen counts as
        // non-uniform.
        val uniform = HashSet<Value>()
        var candidates = 0
        for (instruction in entry.function.instructions()) {
            val derivedFromConstants = when (instruction.opcode) {
                Opcode.Load -> {
                    // A load from a uniform/push-constant block is the seed of the whole family.
                    val pointer = instruction.operands[0]
                    // The pointer must be uniform too: a uniform global itself or a chain already
                    // marked.
                    val storage = Purity.rootStorage(pointer)
                    (storage == StorageClass.Uniform || storage == StorageClass.PushConstant) &&
                            isUniform(uniform, pointer)
                }
                Opcode.AccessChain ->
                    instruction.operands.all { isUniform(uniform, it) }
                // A phi picks its value by the path taken, which can differ per invocation.
                Opcode.Phi -> false
                else -> Purity.isFoldable(instruction) &&
                        instruction.operands.all { isUniform(uniform, it) }
            }
            if (derivedFromConstants) {
                uniform += instruction
                // The loads and access chains are bookkeeping; the arithmetic is what is worth
                // doing once rather than per invocation.
                if (instruction.opcode != Opcode.Load &&
                    instruction.opcode != Opcode.AccessChain &&
                    Purity.cost(instruction) > 0
                ) {
                    candidates++
                }
            }
        }
        // With the threshold of 4, three foldable operations stay silent.
        if (candidates >= UNIFORM_THRESHOLD) {
            hint(diagnostics, "$at: $candidates operations depend only on constant buffer data; " +
                    "computing them once on the CPU would remove them from every invocation")
        }
    }

    private fun hint(diagnostics: Diagnostics, message: String) =
        diagnostics.performanceHint(SourceLocation.NONE, message)

    /**
     * Constants, already-marked instructions and uniform or push-constant globals.
     */
    private fun isUniform(uniform: Set<Value>, value: Value): Boolean =
        value is IrConstant || value in uniform ||
                (value is GlobalVariable && value.storage.let {
                    it == StorageClass.Uniform || it == StorageClass.PushConstant
                })

    /**
     * Whether [uses] records any use of the global.
     */
    private fun referenced(global: GlobalVariable, uses: Uses): Boolean = uses.isUsed(global)

    /** Every load reachable from [pointer], following access chains. */
    private fun loads(pointer: Value, uses: Uses): List<Instruction> = uses.of(pointer).flatMap {
        when {
            it.opcode == Opcode.Load -> listOf(it)
            // Only chains with the pointer as base are followed, not chains using it as an index.
            it.opcode == Opcode.AccessChain && it.operands[0] === pointer -> loads(it, uses)
            else -> emptyList()
        }
    }

}
