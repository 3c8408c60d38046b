/*
 * Declares syntax-tree node types. Expr is sealed, so the two literal nodes here are its only
 * subclasses, and each keeps its parsed value, its source spelling and the location it passes up
 * to Expr.
 */
package gg.quavitia.msl.ast

import gg.quavitia.msl.source.SourceLocation

internal sealed class Expr(val location: SourceLocation)

internal class IntLiteralExpr(
    val value: Long,
    val isUnsigned: Boolean,
    val isLong: Boolean,
    val spelling: String,
    location: SourceLocation,
) : Expr(location)

internal class FloatLiteralExpr(val value: Double, val suffix: FloatSuffix, val spelling: String, location: SourceLocation) :
    Expr(location)

internal enum class FloatSuffix { None, Float, Half }

/** The operators of the compound assignments. */
internal enum class BinaryOperator { Add, Sub, Mul, Div, Rem, Shl, Shr, And, Or, Xor }

internal class Attribute(val name: String)

internal class TypeSyntax(val name: String)
