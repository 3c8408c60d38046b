package gg.quavitia.msl.parse

/** Where a declaration appears. */
internal enum class DeclContext { Global, Block, Struct, Parameter }
