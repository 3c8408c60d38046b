// The library's example: a caller builds one function, runs three passes on it and prints it.

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.IrBool
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.opt.ConditionalConstantPropagation
import gg.quavitia.msl.opt.Reassociation
import gg.quavitia.msl.opt.StrengthReduction

/**
 * Builds a three-block function over two int and three float parameters, then prints it before and
 * after running three passes on it in place.
 */
fun main() {
    val int = IrInt(32, signed = true)
    val float = IrFloat(32)
    val (x, y) = listOf("x", "y").map { Parameter(it, int) }
    val (a, b, c) = listOf("a", "b", "c").map { Parameter(it, float) }
    val function = IrFunction("main", listOf(x, y, a, b, c))
    // Each block gets its function set and is appended in order, so entry comes first and is the
    // function's entry block.
    val (entry, taken, other) = listOf("entry", "taken", "other").map { name ->
        Block(name).also {
            it.function = function
            function.blocks += it
        }
    }
    // Appends a new instruction to the end of the receiver block and records that block on it,
    // then returns it so it can feed later instructions as an operand.
    fun Block.add(opcode: Opcode, type: IrType, vararg operands: Value, targets: List<Block> = emptyList()) =
        Instruction(opcode, type, operands.toList()).also {
            it.targets += targets
            it.block = this
            instructions += it
        }

    // x*3 + x*2 + y, a / c + b / c, and a branch on a constant.
    val sum = entry.add(Opcode.IAdd, int, entry.add(Opcode.IAdd, int,
        entry.add(Opcode.IMul, int, x, ConstantScalar.int(int, 3)), entry.add(Opcode.IMul, int, x, ConstantScalar.int(int, 2))), y)
    val quotients = entry.add(Opcode.FAdd, float, entry.add(Opcode.FDiv, float, a, c), entry.add(Opcode.FDiv, float, b, c))
    // The condition is the bool constant with bits 1, which reads as true; the targets are listed
    // taken, then other.
    entry.add(Opcode.CondBranch, IrVoid, ConstantScalar(IrBool, 1), targets = listOf(taken, other))
    taken.add(Opcode.Return, IrVoid, sum)
    other.add(Opcode.Return, IrVoid, quotients)

    print("before", function)
    Reassociation.run(function)
    // The lambda ignores both of its arguments and returns true.
    StrengthReduction { _, _ -> true }.run(function)
    ConditionalConstantPropagation.run(function)
    print("after", function)
}

/** Each instruction on a line: `%n = Opcode operands -> targets`, parameters by name, constants by value. */
fun print(title: String, function: IrFunction) {
    // Every instruction is numbered in block order, void ones included, so printed numbers can
    // skip. Arguments are built before their user, so x*3 is %0, x*2 is %1 and sum is %3, while
    // the branch and the two returns take %7 to %9 without showing them.
    val ids = function.instructions().withIndex().associate { it.value to "%${it.index}" }
    println("$title:")
    for (block in function.blocks) {
        println("  ${block.name}:")
        for (instruction in block.instructions) {
            // An operand prints as its instruction number, else as a parameter's name, else
            // through toString, which gives a constant's value such as 3.
            val operands = instruction.operands.joinToString { ids[it] ?: (it as? Parameter)?.name ?: it.toString() }
            val targets = if (instruction.targets.isEmpty()) "" else " -> " + instruction.targets.joinToString { it.name }
            val result = if (instruction.type == IrVoid) "" else "${ids[instruction]} = "
            println("    $result${instruction.opcode}${if (operands.isEmpty()) "" else " $operands"}$targets")
        }
    }
}
