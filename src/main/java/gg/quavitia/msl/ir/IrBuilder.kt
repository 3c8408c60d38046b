/*
 * Builds binary, unary and intrinsic instructions and hands each to IrRewriter.insertBefore at the
 * stored anchor. positionBefore must be called first, and the anchor stays the same across inserts
 * until it is moved.
 */
package gg.quavitia.msl.ir

import gg.quavitia.msl.opt.IrRewriter

/** Inserts new instructions into [function] before the instruction it is positioned at. */
internal class IrBuilder(val function: IrFunction) {
    private var anchor: Instruction? = null

    fun positionBefore(instruction: Instruction) {
        anchor = instruction
    }

    fun binary(opcode: Opcode, type: IrType, a: Value, b: Value): Instruction = insert(Instruction(opcode, type, listOf(a, b)))

    fun unary(opcode: Opcode, type: IrType, a: Value): Instruction = insert(Instruction(opcode, type, listOf(a)))

    fun intrinsic(intrinsic: Intrinsic, type: IrType, operands: List<Value>): Instruction =
        insert(Instruction(Opcode.Intrinsic, type, operands, intrinsic))

    /**
     * The !! throws a NullPointerException if no position has been set.
     */
    private fun insert(instruction: Instruction): Instruction = IrRewriter.insertBefore(anchor!!, instruction)
}
