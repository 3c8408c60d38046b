package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrArray
import gg.quavitia.msl.ir.IrImage
import gg.quavitia.msl.ir.IrModule
import gg.quavitia.msl.ir.IrPointer
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value

/**
 * Marks every global image used by a `TextureAtomic` intrinsic as atomic, retagging its declared
 * type and the types of the loads and access chains derived from it.
 */
internal object AtomicImages {
    fun run(module: IrModule) {
        val instructions = module.functions.flatMap { function -> function.blocks.flatMap { it.instructions } }
        val atomic =
            instructions
                .filter { it.intrinsic == Intrinsic.TextureAtomic }
                .mapNotNull { root(it.operands[0]) }
                .toSet()
        if (atomic.isEmpty()) return
        atomic.forEach { it.valueType = retagged(it.valueType) }
        instructions
            .filter { (it.opcode == Opcode.Load || it.opcode == Opcode.AccessChain) && root(it) in atomic }
            .forEach { it.type = retagged(it.type) }
    }

    /** The global a pointer derives from (through loads/access-chains), or null. */
    private fun root(value: Value): GlobalVariable? =
        when {
            value is GlobalVariable -> value
            value is Instruction && (value.opcode == Opcode.Load || value.opcode == Opcode.AccessChain) -> root(value.operands[0])
            else -> null
        }

    /**
     * Arrays and pointers are rebuilt so an image nested inside them also gets the atomic flag.
     */
    private fun retagged(type: IrType): IrType =
        when (type) {
            is IrImage -> type.withAtomic()
            is IrArray -> IrArray(retagged(type.element), type.length, type.stride)
            is IrPointer -> IrPointer(retagged(type.pointee), type.storage)
            else -> type
        }
}
