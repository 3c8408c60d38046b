package gg.quavitia.msl.passes

import gg.quavitia.msl.ir.Value

/** Decomposition of a pointer into a root value and its terms. */
internal class PointerDecomposition(val root: Value, val terms: List<Value>)
