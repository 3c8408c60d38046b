package gg.quavitia.msl.ir

/** A compile-time constant; equal by type and value, and printed as its value. */
sealed interface IrConstant : Value

/**
 * A scalar constant. [bits] is the bit pattern at the type's width: IEEE for floats, two's
 * complement for ints (sign-extended when signed, zero-extended when unsigned), 0 or 1 for bools.
 */
data class ConstantScalar(override val type: IrScalar, val bits: Long) : IrConstant {
    val asBoolean: Boolean get() = bits != 0L

    val asDouble: Double
        get() = when (val t = type) {
            is IrFloat -> when (t.bits) {
                16 -> halfToDouble(bits.toInt())
                32 -> Float.fromBits(bits.toInt()).toDouble()
                else -> Double.fromBits(bits)
            }
            is IrInt -> if (t.signed) bits.toDouble() else bits.toULong().toDouble()
            IrBool -> if (asBoolean) 1.0 else 0.0
        }

    override fun toString(): String = when (val t = type) {
        is IrFloat -> asDouble.toString()
        is IrInt -> if (t.signed) bits.toString() else bits.toULong().toString()
        IrBool -> asBoolean.toString()
    }

    companion object {
        /** [value] wrapped to the width of [type]. */
        fun int(type: IrInt, value: Number): ConstantScalar {
            val raw = value.toLong()
            if (type.bits >= 64) return ConstantScalar(type, raw)
            val low = raw and ((1L shl type.bits) - 1)
            val negative = type.signed && (low ushr (type.bits - 1)) != 0L
            return ConstantScalar(type, if (negative) low or (-1L shl type.bits) else low)
        }

        /** [value] rounded to the width of [type]. */
        fun float(type: IrFloat, value: Double): ConstantScalar = ConstantScalar(
            type,
            when (type.bits) {
                16 -> doubleToHalf(value).toLong()
                32 -> value.toFloat().toRawBits().toLong() and 0xFFFFFFFFL
                else -> value.toRawBits()
            },
        )

        fun f32(value: Float): ConstantScalar = float(IrFloat(32), value.toDouble())

        private fun halfToDouble(half: Int): Double {
            val sign = if ((half and 0x8000) != 0) -1.0 else 1.0
            val exponent = (half shr 10) and 0x1F
            val mantissa = half and 0x3FF
            return when (exponent) {
                0 -> sign * Math.scalb(mantissa.toDouble(), -24)
                0x1F -> if (mantissa == 0) sign * Double.POSITIVE_INFINITY else Double.NaN
                else -> sign * Math.scalb((mantissa or 0x400).toDouble(), exponent - 25)
            }
        }

        /** Rounds to the nearest half, ties to even. */
        private fun doubleToHalf(value: Double): Int {
            val raw = value.toRawBits()
            val sign = ((raw ushr 48) and 0x8000).toInt()
            val exponent = ((raw ushr 52) and 0x7FF).toInt()
            val mantissa = raw and 0xFFFFFFFFFFFFFL
            if (exponent == 0x7FF) return sign or 0x7C00 or (if (mantissa != 0L) 0x200 else 0)
            val biased = exponent - 1023 + 15
            if (biased >= 0x1F) return sign or 0x7C00
            // The 11 significant bits a half keeps, fewer for a subnormal result.
            val shift = 42 + if (biased <= 0) 1 - biased else 0
            if (exponent == 0 || shift > 62) return sign
            val full = mantissa or (1L shl 52)
            var kept = full ushr shift
            val rest = full and ((1L shl shift) - 1)
            val halfway = 1L shl (shift - 1)
            if (rest > halfway || rest == halfway && (kept and 1L) == 1L) kept++
            // A rounding carry moves into the exponent, up to infinity.
            return sign or if (biased <= 0) kept.toInt() else (biased shl 10) + kept.toInt() - 0x400
        }
    }
}

/** A composite constant, such as a vector's [elements]. */
data class ConstantComposite(override val type: IrType, val elements: List<IrConstant>) : IrConstant {
    override fun toString(): String = elements.joinToString(", ", "(", ")")
}

internal object Constants {
    /** [scalar] in every lane of a vector [type], or itself for a scalar type. */
    fun splat(type: IrType, scalar: ConstantScalar): IrConstant =
        if (type is IrVector) ConstantComposite(type, List(type.count) { scalar }) else scalar

    fun one(scalar: IrType): ConstantScalar = when (scalar) {
        is IrFloat -> ConstantScalar.float(scalar, 1.0)
        else -> ConstantScalar(scalar as IrScalar, 1)
    }

    fun zero(type: IrType): IrConstant = splat(type, ConstantScalar(type.scalar as IrScalar, 0))

    /** The constant's scalars, in order. */
    fun scalars(constant: IrConstant): List<ConstantScalar> = when (constant) {
        is ConstantScalar -> listOf(constant)
        is ConstantComposite -> constant.elements.flatMap(::scalars)
    }

    fun isZero(constant: IrConstant): Boolean = scalars(constant).all { it.asDouble == 0.0 }
}
