// Stand-in for Anko's doAsync, which no registry here serves: runs the block on a background thread.
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: java.lang.ref.WeakReference<T>)

private val executor = Executors.newSingleThreadExecutor()

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(java.lang.ref.WeakReference(this))
    return executor.submit<Unit> { context.task() }
}
