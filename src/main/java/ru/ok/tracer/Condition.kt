/*
 * Describes one tracing rule: a tag, a sampling probability, the event that starts tracking, the
 * event of interest, a duration and a per-tag limit. Instances come from Builder, whose build
 * checks the required fields, or from the companion factories, which fill Builder with fixed tag
 * and event names for the app start, first UI, ANR and freeze cases. equals, hashCode and toString
 * cover all six fields, so two conditions with the same values compare equal.
 */
package ru.ok.tracer

class Condition(
    val tag: String,
    val tagLimit: Int,
    val probability: Long,
    val startEvent: String,
    val interestingEvent: String,
    val interestingDuration: Long
) {

    /**
     * Fluent builder: each setter returns the same instance, so calls chain and may come in any
     * order before build.
     */
    class Builder {
        private var tag: String? = null
        /**
         * Stays -1 unless setTagLimit is called; -1 is also what the factories and Conditions.read
         * use when no limit is given.
         */
        private var tagLimit = -1
        private var probability: Long? = null
        private var startEvent: String? = null
        /**
         * Unlike tag, probability, startEvent and interestingDuration, this starts with a value,
         * so build never rejects it.
         */
        private var interestingEvent = ""
        private var interestingDuration: Long? = null

        /**
         * Throws IllegalArgumentException naming the field if tag, probability, startEvent or
         * interestingDuration was never set; tagLimit and interestingEvent keep their initial
         * values.
         */
        fun build(): Condition {
            return Condition(
                tag = requireNotNull(tag) { "tag is null" },
                tagLimit = tagLimit,
                probability = requireNotNull(probability) { "probability is null" },
                startEvent = requireNotNull(startEvent) { "startEvent is null" },
                interestingEvent = interestingEvent,
                interestingDuration = requireNotNull(interestingDuration) { "interestingDuration is null" }
            )
        }

        fun setInterestingDuration(value: Long): Builder {
            interestingDuration = value
            return this
        }

        fun setInterestingEvent(value: String): Builder {
            interestingEvent = value
            return this
        }

        fun setProbability(value: Long): Builder {
            probability = value
            return this
        }

        fun setStartEvent(value: String): Builder {
            startEvent = value
            return this
        }

        fun setTag(value: String): Builder {
            tag = value
            return this
        }

        fun setTagLimit(value: Int): Builder {
            tagLimit = value
            return this
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Condition) return false

        if (tag != other.tag) return false
        if (tagLimit != other.tagLimit) return false
        if (probability != other.probability) return false
        if (startEvent != other.startEvent) return false
        if (interestingEvent != other.interestingEvent) return false
        if (interestingDuration != other.interestingDuration) return false

        return true
    }

    /**
     * 31-multiplier fold over the same fields that equals compares, in the same order; tagLimit is
     * an Int, so it is added as is, while the Long fields go through hashCode, and overflow wraps
     * as Int arithmetic does.
     */
    override fun hashCode(): Int {
        var result = tag.hashCode()
        result = 31 * result + tagLimit
        result = 31 * result + probability.hashCode()
        result = 31 * result + startEvent.hashCode()
        result = 31 * result + interestingEvent.hashCode()
        result = 31 * result + interestingDuration.hashCode()
        return result
    }

    override fun toString(): String {
        return "Condition(tag=$tag, tagLimit=$tagLimit, probability=$probability," +
                " startEvent=$startEvent, interestingEvent=$interestingEvent," +
                " interestingDuration=$interestingDuration)"
    }

    companion object {

        @JvmOverloads
        @JvmStatic
        fun createAppStart(probability: Long, interestingDuration: Long, limit: Int = -1): Condition {
            return Builder()
                .setTag("app_start")
                .setProbability(probability)
                .setInterestingDuration(interestingDuration)
                .setTagLimit(limit)
                .setStartEvent("app_start_begin")
                .setInterestingEvent("app_start_end")
                .build()
        }

        /**
         * Same start event as createAppStart, but ends at the first activity creation instead of
         * app_start_end.
         */
        @JvmOverloads
        @JvmStatic
        fun createAppStartUi(probability: Long, interestingDuration: Long, limit: Int = -1): Condition {
            return Builder()
                .setTag("app_start_ui")
                .setProbability(probability)
                .setInterestingDuration(interestingDuration)
                .setTagLimit(limit)
                .setStartEvent("app_start_begin")
                .setInterestingEvent("app_first_activity_created")
                .build()
        }

        /**
         * Starts at the first activity creation and looks for an app_anr event.
         */
        @JvmOverloads
        @JvmStatic
        fun createUiStartAnr(probability: Long, interestingDuration: Long, limit: Int = -1): Condition {
            return Builder()
                .setTag("ui_start_anr")
                .setProbability(probability)
                .setInterestingDuration(interestingDuration)
                .setTagLimit(limit)
                .setStartEvent("app_first_activity_created")
                .setInterestingEvent("app_anr")
                .build()
        }

        @JvmOverloads
        @JvmStatic
        fun createUiStartFreeze(probability: Long, interestingDuration: Long, limit: Int = -1): Condition {
            return Builder()
                .setTag("ui_start_freeze")
                .setProbability(probability)
                .setInterestingDuration(interestingDuration)
                .setTagLimit(limit)
                .setStartEvent("app_first_activity_created")
                .setInterestingEvent("app_freeze")
                .build()
        }
    }
}
