package gg.quavitia.msl.preprocess

/** One open `#if` group of a file: whether its current branch is [active]. */
class ConditionalFrame(val active: Boolean)
