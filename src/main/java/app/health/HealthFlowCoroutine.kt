package app.health

import kotlin.coroutines.Continuation

/**
 * Flow predicate of the store's data flow: it holds the states until the one the flow started
 * with has passed, so that state is not emitted twice.
 */
class HealthFlowCoroutine(
    private val startState: Any?,
    completion: Continuation<*>?,
    private val kind: Int
) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?): Boolean = state === startState
}
