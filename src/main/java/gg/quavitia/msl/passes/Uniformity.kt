package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.opt.Purity

/**
 * Which values are the same for every invocation: constants, uniform and push-constant globals,
 * loads through such pointers, and access chains and foldable instructions of uniform operands.
 */
internal class Uniformity(function: IrFunction) {
    private val known = HashMap<Value, Boolean>()

    init {
        function.instructions().forEach(::isUniform)
    }

    fun isUniform(value: Value): Boolean = known[value] ?: when {
        value is IrConstant -> true
        value is GlobalVariable -> value.storage == StorageClass.Uniform || value.storage == StorageClass.PushConstant
        value !is Instruction -> false
        // A load is uniform when its pointer is, and so leads back to a uniform global.
        value.opcode == Opcode.Load || value.opcode == Opcode.AccessChain || Purity.isFoldable(value) ->
            value.operands.all(::isUniform)
        else -> false
    }.also { known[value] = it }
}
