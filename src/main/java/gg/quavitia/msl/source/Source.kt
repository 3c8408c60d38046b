package gg.quavitia.msl.source

/** A place in a source file; lines and columns count from 1. */
internal data class SourceLocation(val file: String, val line: Int, val column: Int) {
    companion object {
        val NONE = SourceLocation("", 0, 0)
    }
}

/** A source file's [name] and [text]. */
class SourceFile(val name: String, val text: String)

internal enum class Severity { Error, PerformanceHint }

internal class Diagnostic(val severity: Severity, val location: SourceLocation, val message: String)

/** Collects the messages of a compilation, in the order they were reported. */
internal class Diagnostics {
    val messages = ArrayList<Diagnostic>()

    fun error(location: SourceLocation, message: String) {
        messages += Diagnostic(Severity.Error, location, message)
    }

    fun performanceHint(location: SourceLocation, message: String) {
        messages += Diagnostic(Severity.PerformanceHint, location, message)
    }
}
