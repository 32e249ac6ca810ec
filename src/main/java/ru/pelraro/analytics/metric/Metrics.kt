/*
 * Builds metric objects for the tracker: each subclass turns its constructor arguments into a
 * fields map with fixed snake_case keys.
 */
package ru.pelraro.analytics.metric

/** A measured app metric: its tag and the fields it is tracked with. */
abstract class Metric(val tag: String, val fields: Map<String, Any>)

/**
 * Holds the same three fields as MailsFromStartSpeedMetric, plus the body length and whether the
 * content came from cache.
 */
class MailFromPushMetric(
    tag: String,
    elapsedMs: Long,
    initStateEventName: String,
    transportType: String,
    bodyLength: Int,
    fromCache: Boolean
) : Metric(
    tag, mapOf(
        "elapsed_ms" to elapsedMs, "init_state" to initStateEventName, "transport_type" to transportType,
        "body_length" to bodyLength, "from_cache" to fromCache
    )
)

class MailsFromStartSpeedMetric(tag: String, elapsedMs: Long, initStateEventName: String, transportType: String) :
    Metric(tag, mapOf("elapsed_ms" to elapsedMs, "init_state" to initStateEventName, "transport_type" to transportType))
