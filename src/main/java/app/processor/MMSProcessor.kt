package app.processor

import app.sync.ListSource
import app.sync.ValueHolder
import com.zenvira.smartio.models.MMS
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MMSProcessor @Inject constructor(
    private val capability: String,
    private val listener: SyncReporter,
    ioDispatcher: CoroutineDispatcher,
    private val dataManager: ListSource<MMS>,
    progressTime: ValueHolder
):Emitter<String> {

    private val progressTimer: ValueHolder = progressTime

    private val job = SupervisorJob()
    /**
     * SupervisorJob lets one failing load leave the other launched loads running.
     */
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
            val name = dataManager.filterNames(true,result)
            val mms = ArrayList(name)
            listener.reportBatchResult(capability, true, mms, false, true)
            progressTimer.value = System.currentTimeMillis() - start
        }
    }

    /**
     * Returns the last stored duration without waiting for cancelled loads.
     */
    override fun stop()= scope.cancel().run { progressTimer.value }

}
