package gg.quavitia.msl.parse

import gg.quavitia.msl.ast.BinaryOperator

/**
 * An assignment operator: `null` for plain `=`, otherwise the [BinaryOperator] of a compound
 * operator like `+=`.
 */
internal class AssignmentOperator(val operator: BinaryOperator?)
