// Stand-in for the scheduling helper that hands a task on to an executor.
package scheduling

import java.util.concurrent.Executor

class ExecutorHandoff(val kind: Int, private val executor: Executor, private val task: Runnable) : Runnable {
    override fun run() = executor.execute(task)
}
