package gg.quavitia.msl.opt

/**
 * How strictly floating-point code keeps its precision.
 */
enum class FloatPrecision {

  Full,

  Auto,

  Relaxed,
}
