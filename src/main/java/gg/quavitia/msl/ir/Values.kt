package gg.quavitia.msl.ir

/** Anything an operand can be. */
interface Value {
    val type: IrType
}

/** An undefined value; every instance is distinct. */
class Undef(override val type: IrType) : Value

/** A parameter of an [IrFunction]. */
class Parameter(val name: String, override val type: IrType) : Value

/** The stage-interface [name] of a global, and its [builtin] (null unless a built-in). */
class InterfaceInfo(val name: String?, val builtin: String? = null)

/**
 * A module-level variable holding a [valueType]; as a value it is a pointer into its [storage].
 * [resource] is its binding index, null when it is no buffer or texture.
 */
class GlobalVariable(
    val name: String,
    val storage: StorageClass,
    var valueType: IrType,
    val resource: Int? = null,
    val interfaceInfo: InterfaceInfo? = null,
) : Value {
    override val type: IrType get() = IrPointer(valueType, storage)
}
