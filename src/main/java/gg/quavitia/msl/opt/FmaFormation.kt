package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.Instruction
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrBuilder
import gg.quavitia.msl.ir.IrConstant
import gg.quavitia.msl.ir.IrFloat
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.Value
import gg.quavitia.msl.passes.Uses

/**
 * Forms `fma(a, b, c)` ([Intrinsic.Fma]) from `a * b ± c` where the multiply has no other user.
 *
 * Skipped for 64-bit floats, for arithmetic that feeds a `bitcast` (see [exactValues]), and wherever the
 * target's Fma is not native.
 */
class FmaFormation(
  /**
   * Whether the target provides the given intrinsic natively for the given instruction.
   */
  private val isNative: (Intrinsic, Instruction) -> Boolean,
) {

  fun run(function: IrFunction): Boolean {
    // Uses are taken before any rewrite, because replacements are only applied to the function
    // after the walk.
    val uses = Uses(function)
    val builder = IrBuilder(function)
    val replacements = HashMap<Instruction, Value>()
    // A multiply already folded into an fma is never offered as a product again.
    val absorbed = HashSet<Instruction>()
    val contracted = exactValues(function)

    for (block in function.blocks) {
      // Over a snapshot, since the builder inserts into the block while it is walked.
      for (instruction in block.instructions.toList()) {
        val subtraction = when (instruction.opcode) {
          Opcode.FAdd -> false
          Opcode.FSub -> true
          else -> continue
        }
        val scalar = instruction.type.scalar as? IrFloat ?: continue
        if (scalar.bits == 64) continue
        if (instruction in contracted) continue
        if (!isNative(Intrinsic.Fma, instruction)) continue

        // An operand referencing a node rewritten earlier this pass is stale until resolved.
        for (index in instruction.operands.indices) {
          instruction.operands[index] = IrRewriter.resolve(instruction.operands[index], replacements)
        }
        val left = instruction.operands[0]
        val right = instruction.operands[1]
        // When both operands qualify, the left one is fused.
        val productIndex = when {
          product(left, instruction, uses, absorbed) -> 0
          product(right, instruction, uses, absorbed) -> 1
          else -> continue
        }
        // The cast holds because product() accepted only an FMul instruction.
        val product = instruction.operands[productIndex] as Instruction
        val addend = instruction.operands[1 - productIndex]

        builder.positionBefore(instruction)
        // `a * b - c` is `fma(a, b, -c)`, and `c - a * b` is `fma(-a, b, c)`.
        var multiplicand = product.operands[0]
        var accumulate = addend
        if (subtraction && productIndex == 1) multiplicand = negate(builder, multiplicand)
        if (subtraction && productIndex == 0) accumulate = negate(builder, accumulate)
        absorbed += product

        replacements[instruction] = builder.intrinsic(
          Intrinsic.Fma, instruction.type,
          listOf(multiplicand, product.operands[1], accumulate),
        )
      }
    }

    // With no replacement the function is left untouched.
    if (replacements.isEmpty()) return false
    IrRewriter.replace(function, replacements)
    return true
  }

  /**
   * The arithmetic feeding a `bitcast`, directly or through other [ARITHMETIC] instructions.
   *
   * The bits of such values are observable, so they are not fused.
   */
  private fun exactValues(function: IrFunction): Set<Instruction> {
    val exact = HashSet<Instruction>()
    val work = ArrayDeque<Value>()
    for (instruction in function.instructions()) {
      if (instruction.opcode != Opcode.Bitcast) continue
      work += instruction.operands[0]
    }
    while (work.isNotEmpty()) {
      // Constants and other non-instruction values end the walk on that path.
      val instruction = work.removeLast() as? Instruction ?: continue
      // Only ARITHMETIC opcodes spread the ban to their operands.
      if (instruction.opcode !in ARITHMETIC) continue
      // Each instruction is expanded once, so shared or repeated operands are not walked again.
      if (!exact.add(instruction)) continue
      work += instruction.operands
    }
    return exact
  }

  /**
   * `-value`: an existing negation is unwrapped, a constant is folded, anything else gets an `FNeg`.
   */
  private fun negate(builder: IrBuilder, value: Value): Value {
    // `-(-x)` is `x`, so no instruction is emitted.
    if (value is Instruction && value.opcode == Opcode.FNeg) return value.operands[0]
    if (value is IrConstant) {
      // When folding gives no result, a plain FNeg is emitted instead.
      ConstantFolding.fold(
        Instruction(Opcode.FNeg, value.type, listOf(value)),
      )?.let { return it }
    }
    return builder.unary(Opcode.FNeg, value.type, value)
  }

  private fun product(value: Value, user: Instruction, uses: Uses, absorbed: Set<Instruction>): Boolean {
    val instruction = value as? Instruction ?: return false
    // The multiply must have the sum's type, so the fma can take the sum's type.
    if (instruction.opcode != Opcode.FMul || instruction.type != user.type || instruction in absorbed) return false
    // The multiply disappears into the fma, so its only user must be this sum.
    return uses.of(instruction).all { it === user }
  }

  private companion object {
    private val ARITHMETIC = setOf(
      Opcode.FAdd, Opcode.FSub, Opcode.FMul, Opcode.FNeg,
      Opcode.CompositeConstruct, Opcode.CompositeExtract, Opcode.VectorShuffle,
      Opcode.FConvert,
    )
  }
}
