package ru.pelraro.march.concurrent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failing block from cancelling the others; IO suits blocking work.
 */
private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Runs the block in the application's scope, not tied to any screen. */
fun launchCoroutine(block: suspend () -> Unit) {
    appScope.launch { block() }
}
