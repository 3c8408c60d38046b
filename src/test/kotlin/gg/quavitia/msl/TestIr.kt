package gg.quavitia.msl

import gg.quavitia.msl.ir.Block
import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.GlobalVariable
import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.IrInt
import gg.quavitia.msl.ir.IrType
import gg.quavitia.msl.ir.IrVoid
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Parameter
import gg.quavitia.msl.ir.StorageClass
import gg.quavitia.msl.ir.Value

val F32 = IrFloat(32)
val I32 = IrInt(32, signed = true)

fun f32(value: Number) = ConstantScalar.float(F32, value.toDouble())

fun i32(value: Number) = ConstantScalar.int(I32, value)

/** Builds a function for the pass tests; each instruction goes to the end of the current block. */
class TestIr(name: String = "main", vararg parameters: Parameter) {
    val function = IrFunction(name, parameters.toList())
    private var current: Block? = null

    fun block(name: String): Block = Block(name).also {
        it.function = function
        function.blocks += it
        current = it
    }

    fun at(block: Block) {
        current = block
    }

    fun op(
        opcode: Opcode,
        type: IrType,
        vararg operands: Value,
        targets: List<Block> = emptyList(),
        literals: IntArray = Instruction.EMPTY,
        intrinsic: Intrinsic? = null,
    ): Instruction = Instruction(opcode, type, operands.toList(), intrinsic).also {
        it.targets += targets
        it.literals = literals
        it.block = current
        current!!.instructions += it
    }

    fun branch(to: Block) = op(Opcode.Branch, IrVoid, targets = listOf(to))

    fun condBranch(condition: Value, ifTrue: Block, ifFalse: Block) =
        op(Opcode.CondBranch, IrVoid, condition, targets = listOf(ifTrue, ifFalse))

    fun ret(vararg value: Value) = op(Opcode.Return, IrVoid, *value)

    fun opcodes() = function.instructions().map { it.opcode }
}

/** A value as an expression: parameters by name, constants by value, instructions as `Opcode(operands)`. */
fun show(value: Value): String = when (value) {
    is Parameter -> value.name
    is Instruction -> "${value.intrinsic ?: value.opcode}(${value.operands.joinToString { show(it) }})"
    else -> value.toString()
}

/** Builds one block storing each of [build]'s values, runs [pass] on it, and shows what each store reads then. */
fun rewrite(pass: (IrFunction) -> Unit, build: TestIr.() -> List<Value>): List<String> {
    val ir = TestIr()
    ir.block("entry")
    val out = GlobalVariable("out", StorageClass.Output, F32)
    val stores = ir.build().map { ir.op(Opcode.Store, IrVoid, out, it) }
    ir.ret()
    pass(ir.function)
    return stores.map { show(it.operands[1]) }
}
