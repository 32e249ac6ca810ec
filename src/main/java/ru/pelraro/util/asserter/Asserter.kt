/*
 * Declares how assertion failures are reported. A Description hands its lines one by one, nulls
 * included, to a Visitor, and IterableVisitor collects them in order into a list.
 */
package ru.pelraro.util.asserter

interface Asserter {
    fun report(message: String, description: Description)

    fun report(message: String, cause: Throwable, description: Description)

    fun interface Visitor {
        fun visit(line: String?)
    }

    /** The lines that describe the state around a failed assertion. */
    class Description(private vararg val lines: String?) {
        fun accept(visitor: Visitor) {
            lines.forEach(visitor::visit)
        }
    }
}

class IterableVisitor : Asserter.Visitor {
    val iterable = mutableListOf<String?>()

    override fun visit(line: String?) {
        iterable.add(line)
    }
}
