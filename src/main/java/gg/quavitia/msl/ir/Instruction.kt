package gg.quavitia.msl.ir

enum class Opcode {
    Load, Store, AccessChain, Variable, Phi, Call, Intrinsic,
    Branch, CondBranch, Switch, Return, Unreachable,
    Select, CompositeConstruct, CompositeExtract, VectorShuffle, Bitcast, FConvert,
    FAdd, FSub, FMul, FDiv, FNeg, IAdd, ISub, IMul, INeg, Shl, And, Or, Xor, Not,
}

enum class Intrinsic { Fma, TextureSample, TextureAtomic }

/**
 * The flag set of a texture sample, kept in its `literals[0]`. A sample's operands are the image,
 * the sampler, the coordinate, the array index when [ArrayIndex] is set, then what the other flags
 * add.
 */
@JvmInline
value class TextureOperands(val mask: Int) {
    operator fun contains(flag: Int): Boolean = (mask and flag) != 0

    operator fun plus(flag: Int): Int = mask or flag

    companion object {
        const val Bias = 1
        const val Lod = 2
        const val Gradient = 4
        const val MinLod = 8
        const val ArrayIndex = 16
    }
}

/**
 * One IR instruction, itself the value it computes. Instructions compare by identity. For a phi,
 * [targets] runs parallel to [operands]: the block each incoming value comes from.
 */
class Instruction(
    var opcode: Opcode,
    override var type: IrType,
    operands: List<Value> = emptyList(),
    var intrinsic: Intrinsic? = null,
) : Value {
    val operands: MutableList<Value> = operands.toMutableList()
    var literals: IntArray = EMPTY
    var callee: IrFunction? = null
    var name: String? = null
    val targets: MutableList<Block> = ArrayList()
    var block: Block? = null

    val isTerminator: Boolean
        get() = when (opcode) {
            Opcode.Branch, Opcode.CondBranch, Opcode.Switch, Opcode.Return, Opcode.Unreachable -> true
            else -> false
        }

    fun replaceOperands(map: Map<Value, Value>) {
        for (index in operands.indices) map[operands[index]]?.let { operands[index] = it }
    }

    fun replaceTarget(old: Block, new: Block) {
        for (index in targets.indices) if (targets[index] === old) targets[index] = new
    }

    companion object {
        val EMPTY = IntArray(0)
    }
}
