package gg.quavitia.msl.opt

import gg.quavitia.msl.ir.IrConstant

/**
 * One cell of the constant-propagation lattice: what is known about a value's runtime content.
 *
 * Three states, moving only downward under [meet]:
 *  - *unknown* (top) — nothing established yet; nothing has yet fed it a value.
 *  - a *constant* — exactly one value can reach this point.
 *  - *overdefined* (bottom) — more than one can; it must be treated as runtime data.
 */
internal class LatticeValue private constructor(val constant: IrConstant?, val isOverdefined: Boolean) {

    /**
     * Neither a constant nor overdefined.
     */
    val isUnknown: Boolean get() = constant == null && !isOverdefined

    /** The lattice meet: where two possible values for the same cell come together. */
    fun meet(other: LatticeValue): LatticeValue = when {
        // Unknown yields to anything known.
        other.isUnknown -> this
        // Both orders give the same result, so meet does not depend on which cell comes first.
        isUnknown -> other
        // Once either side is overdefined, so is the result.
        isOverdefined || other.isOverdefined -> Overdefined
        // Two constants survive only when they are the same value.
        constant == other.constant -> this
        else -> Overdefined
    }

    companion object {
        val Unknown = LatticeValue(null, false)
        val Overdefined = LatticeValue(null, true)
        fun of(constant: IrConstant) = LatticeValue(constant, false)
    }
}
