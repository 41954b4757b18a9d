package app.processor

import app.sync.ListSource
import app.sync.ValueHolder
import com.zenvira.smartio.models.EventModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CalendarsProcessor @Inject constructor(
    private val capability: String,
    private val listener: SyncReporter,
    ioDispatcher: CoroutineDispatcher,
    private val enabled:Boolean,
    private val dataManager: ListSource<EventModel>,
    progressTime: ValueHolder
):Emitter<String> {

    private val progressTimer: ValueHolder = progressTime

    private val job = SupervisorJob()
    private val scope = CoroutineScope(ioDispatcher + job)

    /**
     * Waits for the loads launched so far (the SupervisorJob itself stays active until stop()).
     */
    override suspend fun await() {
        job.children.forEach { it.join() }
    }

    override fun emit(data: String) {
        scope.launch {
            val start = System.currentTimeMillis()
            val result = dataManager.loadList(data)
            val names=dataManager.filterNames(enabled,result)
            val events = ArrayList(names)
            listener.reportBatchResult(capability, true, events, false, true)
            // Holds the latest finished load's milliseconds, e.g. started at 1000 and ended at
            // 1250 gives 250. A failing load skips this.
            progressTimer.value = System.currentTimeMillis() - start
        }
    }

    /**
     * Cancel does not wait for running loads; the result is whatever duration was last stored.
     */
    override fun stop()= scope.cancel().run { progressTimer.value }

}
