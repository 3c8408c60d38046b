package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.ConstantComposite
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Constants
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrScalar
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.IrVector
import gg.quavitia.msl.ir.Opcode

/**
 * Evaluates foldable instructions on constants: element-wise on vectors, integers wrapped to their
 * width and floats rounded to theirs.
 */
internal object ConstantFolding {
    /** [instruction] folded on its own operands, or null when one is no constant. */
    fun fold(instruction: Instruction): IrConstant? =
        fold(instruction, instruction.operands.map { it as? IrConstant ?: return null })

    /** [instruction] evaluated on [operands], or null when it cannot be. */
    fun fold(instruction: Instruction, operands: List<IrConstant>): IrConstant? {
        if (!Purity.isFoldable(instruction) || !operands.all(::isFoldable)) return null
        val type = instruction.type
        val scalar = type.scalar as? IrScalar ?: return null
        val literals = instruction.literals
        return when (instruction.opcode) {
            Opcode.Select -> (operands[0] as? ConstantScalar)?.let { operands[if (it.asBoolean) 1 else 2] }
                ?: lanes(type, operands) { if (it[0].asBoolean) it[1] else it[2] }
            Opcode.CompositeConstruct ->
                if (type is IrVector) ConstantComposite(type, operands.flatMap(Constants::scalars)) else null
            Opcode.CompositeExtract ->
                literals.fold(operands[0] as IrConstant?) { composite, index -> (composite as? ConstantComposite)?.elements?.getOrNull(index) }
            Opcode.VectorShuffle -> {
                val all = operands.flatMap(Constants::scalars)
                ConstantComposite(type, literals.map { all.getOrNull(it) ?: return null })
            }
            Opcode.Bitcast -> lanes(type, operands) { bitcast(it[0], scalar) }
            Opcode.FConvert -> lanes(type, operands) { ConstantScalar.float(scalar as IrFloat, it[0].asDouble) }
            else -> lanes(type, operands) { arithmetic(instruction.opcode, scalar, it) }
        }
    }

    /** Scalars, and vectors of scalars. */
    fun isFoldable(constant: IrConstant): Boolean =
        constant is ConstantScalar || constant is ConstantComposite && constant.type is IrVector && constant.elements.all { it is ConstantScalar }

    /** [value] rounded to the precision of [type]. */
    fun round(type: IrFloat, value: Double): Double = ConstantScalar.float(type, value).asDouble

    /** Applies [operation] to each lane of the operands; null when it fails on one or the lane counts differ. */
    private fun lanes(type: IrType, operands: List<IrConstant>, operation: (List<ConstantScalar>) -> ConstantScalar?): IrConstant? {
        val scalars = operands.map(Constants::scalars)
        val count = (type as? IrVector)?.count ?: 1
        if (scalars.any { it.size != count }) return null
        val result = List(count) { lane -> operation(scalars.map { it[lane] }) ?: return null }
        return if (type is IrVector) ConstantComposite(type, result) else result[0]
    }

    private fun arithmetic(opcode: Opcode, type: IrScalar, operands: List<ConstantScalar>): ConstantScalar? {
        if (type is IrFloat) {
            val x = operands[0].asDouble
            val y = operands.getOrNull(1)?.asDouble ?: 0.0
            return ConstantScalar.float(type, when (opcode) {
                Opcode.FAdd -> x + y
                Opcode.FSub -> x - y
                Opcode.FMul -> x * y
                Opcode.FDiv -> x / y
                Opcode.FNeg -> -x
                else -> return null
            })
        }
        val x = operands[0].bits
        val y = operands.getOrNull(1)?.bits ?: 0L
        val bits = when (opcode) {
            Opcode.IAdd -> x + y
            Opcode.ISub -> x - y
            Opcode.IMul -> x * y
            Opcode.INeg -> -x
            // A shift as wide as the type or wider has no defined value.
            Opcode.Shl -> if (y in 0 until ((type as? IrInt)?.bits ?: 0)) x shl y.toInt() else return null
            Opcode.And -> x and y
            Opcode.Or -> x or y
            Opcode.Xor -> x xor y
            Opcode.Not -> x.inv()
            else -> return null
        }
        return if (type is IrInt) ConstantScalar.int(type, bits) else ConstantScalar(type, bits and 1L)
    }

    /** The same bits read as [type]; null when the widths differ. */
    private fun bitcast(value: ConstantScalar, type: IrScalar): ConstantScalar? {
        val width = widthOf(type) ?: return null
        if (widthOf(value.type) != width) return null
        return if (type is IrInt) ConstantScalar.int(type, value.bits)
        else ConstantScalar(type, if (width == 64) value.bits else value.bits and ((1L shl width) - 1))
    }

    private fun widthOf(type: IrScalar): Int? = when (type) {
        is IrInt -> type.bits
        is IrFloat -> type.bits
        else -> null
    }
}
