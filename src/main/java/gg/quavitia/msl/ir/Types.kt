package gg.quavitia.msl.ir

/** An IR type; types compare by value. */
sealed class IrType {
    /** The type itself for a scalar, the element type for a vector. */
    open val scalar: IrType get() = this
}

object IrVoid : IrType()

sealed class IrScalar : IrType()

/** The boolean scalar of branch and select conditions. */
object IrBool : IrScalar()

data class IrInt(val bits: Int, val signed: Boolean) : IrScalar() {
    companion object {
        fun of(bits: Int, signed: Boolean): IrInt = IrInt(bits, signed)
    }
}

/** A float of 16, 32 or 64 [bits]. */
data class IrFloat(val bits: Int) : IrScalar()

data class IrVector(val element: IrScalar, val count: Int) : IrType() {
    override val scalar: IrType get() = element
}

data class IrArray(val element: IrType, val length: Int, val stride: Int) : IrType()

data class IrPointer(val pointee: IrType, val storage: StorageClass) : IrType()

/** A texture image of [sampled] texels; [atomic] marks one used by atomic operations. */
data class IrImage(val sampled: IrType, val atomic: Boolean = false) : IrType() {
    fun withAtomic(): IrImage = copy(atomic = true)
}

enum class StorageClass { Input, Output, Uniform, PushConstant, Function }
