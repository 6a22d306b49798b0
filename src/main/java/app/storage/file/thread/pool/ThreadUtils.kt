package app.storage.file.thread.pool

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Thread pools of the SDK's background work. */
internal object ThreadUtils {

    /**
     * A pool of [threads] daemon threads named "[name]-1", "[name]-2", …; daemon threads do not
     * keep the app's process alive.
     */
    fun createFixedPool(threads: Int, name: String): ExecutorService {
        val counter = AtomicInteger()
        return Executors.newFixedThreadPool(threads) { task ->
            Thread(task, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
