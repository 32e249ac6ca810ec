/*
 * Runs a command's onExecute on the executor the command selects and reports the outcome through a
 * Deferred. execute returns at once, and the Deferred completes on the executor thread. It holds
 * Success, or Failure wrapping whatever was thrown, so callers await it instead of catching. The
 * value onExecute returns is discarded.
 */
package ru.pelraro.mailbox.cmd

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** A unit of work with its params, run on the executor that it selects. */
abstract class Command<P, R>(val params: P?) {
    abstract fun onExecute(executorSelector: ExecutorSelector): R

    abstract fun selectCodeExecutor(executorSelector: ExecutorSelector): CommandExecutor

    /** Completes with Success, or with Failure carrying the error that onExecute threw. */
    fun execute(executorSelector: ExecutorSelector): Deferred<CommandResult> {
        val completion = CompletableDeferred<CommandResult>()
        selectCodeExecutor(executorSelector).execute {
            val result = try {
                onExecute(executorSelector)
                Result.Success
            } catch (e: Throwable) {
                Result.Failure(e)
            }
            completion.complete(CommandResult(result))
        }
        return completion
    }
}

/**
 * Forwards execute to the wrapped Executor by delegation.
 */
class CommandExecutor(executor: Executor) : Executor by executor

class ExecutorSelector {
    /**
     * A cached pool creates threads on demand and reuses idle ones; each ExecutorSelector builds
     * its own pool.
     */
    val commandGroupExecutor = CommandExecutor(Executors.newCachedThreadPool())
}

open class CommandStatus<T>(val data: T?) {
    class OK : CommandStatus<Unit>(Unit)
}

sealed class Result {
    object Success : Result()
    class Failure(val error: Throwable?) : Result()
}

class CommandResult(val result: Result)

fun interface Cancelable {
    fun cancel()
}
