package app.processor

import app.sync.ListSource
import app.sync.ValueHolder
import com.zenvira.smartio.models.SMS
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SMSProcessor @Inject constructor(
    private val capability: String,
    private val listener: SyncReporter,
    ioDispatcher: CoroutineDispatcher,
    private val smsManager: ListSource<SMS>,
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
            val result = smsManager.loadList(data)
            val name=smsManager.filterNames(true,result)
            val sms = ArrayList(name)
            listener.reportBatchResult(capability, true, sms, false, true)
            // Each finished load overwrites this, so concurrent loads keep only the last to end.
            progressTimer.value = System.currentTimeMillis() - start
        }
    }

    /**
     * Cancel returns Unit; run swaps in the latest stored duration as the result.
     */
    override fun stop()=scope.cancel().run { progressTimer.value }

}
