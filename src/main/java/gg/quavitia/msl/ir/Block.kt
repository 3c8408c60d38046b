package gg.quavitia.msl.ir

enum class ConstructKind { Selection, Loop }

/**
 * A basic block. A block heading a structured [construct] names its [merge] block, and a loop
 * header its [continueTarget].
 */
class Block(val name: String) {
    var function: IrFunction? = null
    val instructions: MutableList<Instruction> = ArrayList()
    var construct: ConstructKind? = null
    var merge: Block? = null
    var continueTarget: Block? = null

    /** The last instruction, when it is a terminator. */
    val terminator: Instruction? get() = instructions.lastOrNull()?.takeIf { it.isTerminator }

    val successors: List<Block> get() = terminator?.targets ?: emptyList()

    val phis: List<Instruction> get() = instructions.filter { it.opcode == Opcode.Phi }

    fun copyConstructFrom(other: Block) {
        construct = other.construct
        merge = other.merge
        continueTarget = other.continueTarget
    }

    fun clearConstruct() {
        construct = null
        merge = null
        continueTarget = null
    }
}

/** A function; its first block is the [entry]. */
class IrFunction(val name: String, val parameters: List<Parameter> = emptyList()) {
    val blocks: MutableList<Block> = ArrayList()

    val entry: Block get() = blocks.first()

    /** Every instruction, in block order. */
    fun instructions(): List<Instruction> = blocks.flatMap { it.instructions }
}

class IrModule {
    val functions: MutableList<IrFunction> = ArrayList()
    val entryPoints: MutableList<EntryPoint> = ArrayList()
}

enum class Stage(val keyword: String) { Vertex("vertex"), Fragment("fragment"), Kernel("kernel") }

/** A shader entry point: its [function] and the globals of its stage interface. */
class EntryPoint(val name: String, val stage: Stage, val function: IrFunction, val interfaceVariables: List<Value>)
