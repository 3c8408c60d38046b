package gg.quavitia.msl.lex

enum class TokenKind { Identifier, Number, StringLiteral, Punctuator }

/** A token of the source: its [kind] and its spelling. */
class Token(val kind: TokenKind, val text: String)
