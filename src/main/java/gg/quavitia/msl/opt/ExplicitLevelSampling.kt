package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.ConstantScalar
import gg.quavitia.msl.ir.Intrinsic
import gg.quavitia.msl.ir.IrFunction
import gg.quavitia.msl.ir.Opcode
import gg.quavitia.msl.ir.TextureOperands
import gg.quavitia.msl.passes.Uniformity

/**
 * Rewrites an implicit-level texture sample into an explicit `Lod` sample of level 0.
 *
 * This is done only when the sample carries none of [IMPLICIT_BLOCKERS] and all of its coordinates
 * (including the array index, if any) are uniform.
 */
object ExplicitLevelSampling {

  /**
   * Operands that already control the level or derivatives; a sample carrying any of them is left alone.
   */
  private val IMPLICIT_BLOCKERS = listOf(
    TextureOperands.Bias, TextureOperands.Lod,
    TextureOperands.Gradient, TextureOperands.MinLod,
  )

  /**
   * Returns true only if at least one sample was rewritten.
   */
  fun run(function: IrFunction): Boolean {
    var uniformity: Uniformity? = null
    var changed = false

    for (instruction in function.instructions()) {
      if (instruction.opcode != Opcode.Intrinsic) continue
      if (instruction.intrinsic != Intrinsic.TextureSample) continue

      val operands = TextureOperands(instruction.literals[0])
      if (IMPLICIT_BLOCKERS.any { it in operands }) continue

      // Uniformity is built at most once, and only when some sample passes the operand check.
      val u = uniformity ?: Uniformity(function).also { uniformity = it }
      val arrayOffset = if (TextureOperands.ArrayIndex in operands) 1 else 0
      val coordinateStart = 2
      // The coordinates start at operand 2 and take one operand, plus one more for the array index
      // when ArrayIndex is set: operands 2..3 with it, operand 2 alone without.
      val coordinateEnd = coordinateStart + 1 + arrayOffset
      val coordinates = instruction.operands.subList(coordinateStart, coordinateEnd)
      if (!coordinates.all { u.isUniform(it) }) continue

      // Level 0, placed right after the coordinates.
      instruction.operands.add(coordinateEnd, ConstantScalar.f32(0f))
      // The literals are written into a copy, so the previous array is left unchanged.
      instruction.literals = instruction.literals.copyOf().also {
        it[0] = operands + TextureOperands.Lod
      }
      changed = true
    }

    return changed
  }
}
