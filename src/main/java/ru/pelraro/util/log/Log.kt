/*
 * Filters and writes log lines. getLog reads a class's @LogConfig once to get a tag and a minimum
 * level. Every method then goes through write, which drops lines below that level and otherwise
 * prints them through android.util.Log with the matching priority.
 */
package ru.pelraro.util.log

/**
 * The priorities match android.util.Log's VERBOSE through ERROR constants, and declaration order
 * drives the comparison in write.
 */
enum class Level(val priority: Int) { V(2), D(3), I(4), W(5), E(6) }

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LogConfig(val logLevel: Level, val logTag: String)

/** Writes to android.util.Log under the tag and from the level that the class's @LogConfig gives. */
class Log private constructor(private val tag: String, private val level: Level) {

    /**
     * Writes under the given tag instead of the configured one, but is still filtered by the
     * configured level.
     */
    fun d(tag: String, msg: String) = write(Level.D, tag, msg, null)

    fun d(msg: String) = write(Level.D, tag, msg, null)

    fun i(msg: String) = write(Level.I, tag, msg, null)

    fun w(msg: String) = write(Level.W, tag, msg, null)

    fun e(msg: String, t: Throwable?) = write(Level.E, tag, msg, t)

    private fun write(at: Level, tag: String, msg: String, t: Throwable?) {
        // Compares enum ordinals from V (lowest) to E (highest). With level W, for example, d and
        // i are dropped while w and e print.
        if (at >= level) {
            // When a throwable is given, its stack trace is appended after a newline in the same
            // log entry.
            android.util.Log.println(at.priority, tag, if (t == null) msg else msg + '\n' + android.util.Log.getStackTraceString(t))
        }
    }

    companion object {
        @JvmStatic
        fun getLog(cls: Class<*>): Log {
            val config = cls.getAnnotation(LogConfig::class.java)
            // Without the annotation, the tag is the class's simple name and every level from D up
            // prints.
            return Log(config?.logTag ?: cls.simpleName, config?.logLevel ?: Level.D)
        }

        @JvmStatic
        fun getLog(owner: Any): Log = getLog(owner.javaClass)
    }
}
