package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Value

/** The users of every value in a function, as they stand when it is built. */
internal class Uses(function: IrFunction) {
    private val users = HashMap<Value, MutableList<Instruction>>()

    init {
        for (instruction in function.instructions()) {
            for (operand in instruction.operands) users.getOrPut(operand) { ArrayList() }.add(instruction)
        }
    }

    /** The instructions reading [value], one entry per operand that reads it. */
    fun of(value: Value): List<Instruction> = users[value] ?: emptyList()

    fun isUsed(value: Value): Boolean = value in users
}
