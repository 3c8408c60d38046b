package gg.quavitia.msl.parse

import gg.quavitia.msl.ast.Attribute
import gg.quavitia.msl.ast.TypeSyntax
import gg.quavitia.msl.lex.Token

/**
 * A parsed declarator: the declared [type], an optional [name] token, and its attributes.
 */
internal class Declarator(val type: TypeSyntax, val name: Token?, val attributes: List<Attribute>)
