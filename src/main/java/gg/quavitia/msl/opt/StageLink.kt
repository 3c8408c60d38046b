package gg.quavitia.msl.opt

/** Names of a linked vertex and fragment stage. */
data class StageLink(val vertex: String, val fragment: String)
