package gg.quavitia.msl.opt

/** A uniform field: `buffer` is the buffer index, `path` the dotted field path within it. */
data class UniformField(val buffer: Int, val path: String)
