package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.Value

/** What instructions compute without effects, and what they cost. */
internal object Purity {
    /** The opcodes that only move data between composites and scalars. */
    private val DATA_MOVEMENT = setOf(Opcode.CompositeConstruct, Opcode.CompositeExtract, Opcode.VectorShuffle, Opcode.Bitcast)

    /** The opcodes [ConstantFolding] evaluates. */
    private val FOLDABLE = DATA_MOVEMENT + setOf(
        Opcode.Select, Opcode.FConvert,
        Opcode.FAdd, Opcode.FSub, Opcode.FMul, Opcode.FDiv, Opcode.FNeg,
        Opcode.IAdd, Opcode.ISub, Opcode.IMul, Opcode.INeg, Opcode.Shl,
        Opcode.And, Opcode.Or, Opcode.Xor, Opcode.Not,
    )

    fun isFoldable(instruction: Instruction): Boolean = instruction.opcode in FOLDABLE

    /** Whether [pointer] leads to an input, uniform or push-constant global. */
    fun isReadOnly(pointer: Value): Boolean = when (rootStorage(pointer)) {
        StorageClass.Input, StorageClass.Uniform, StorageClass.PushConstant -> true
        else -> false
    }

    /** The storage class of the global at the root of [pointer], through access chains; null when unknown. */
    fun rootStorage(pointer: Value): StorageClass? = when {
        pointer is GlobalVariable -> pointer.storage
        pointer is Instruction && pointer.opcode == Opcode.AccessChain -> rootStorage(pointer.operands[0])
        else -> null
    }

    /** 0 for data movement, 1 for arithmetic and anything else. */
    fun cost(instruction: Instruction): Int = if (instruction.opcode in DATA_MOVEMENT) 0 else 1
}
