package gg.quavitia.msl.parse

/**
 * The kind of an identifier:
 *  - [Type] names a plain type.
 *  - [TemplateType] names a template class.
 *  - [Value] names a value, function, or constant.
 *  - [Namespace] names a namespace.
 */
internal enum class NameKind {
    Type,
    TemplateType,
    Value,

    /** A template function. */
    TemplateFunction,
    Namespace,
}
