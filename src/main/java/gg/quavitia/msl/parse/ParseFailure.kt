package gg.quavitia.msl.parse

/**
 * Control-flow signal thrown to unwind out of a failed parse; [speculative] tells whether the
 * failure happened in a speculative parse.
 */
internal class ParseFailure(val speculative: Boolean) : RuntimeException()
