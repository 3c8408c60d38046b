package gg.quavitia.msl.opt

/** Values of uniform fields (`buffer`, dotted `path`) to specialize a shader on. */
class Specialization(val uniforms: Map<UniformField, Any> = emptyMap()) {
    /**
     * True when no uniform has a value to specialize on.
     */
    val isEmpty: Boolean get() = uniforms.isEmpty()
}
