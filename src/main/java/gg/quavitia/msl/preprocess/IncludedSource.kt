package gg.quavitia.msl.preprocess

/** A resolved `#include`d file: its name and contents. */
public data class IncludedSource(val name: String, val text: String)
