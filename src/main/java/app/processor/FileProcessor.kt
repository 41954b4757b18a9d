package app.processor

import app.sync.AppModeHelper
import app.sync.Mapper
import app.sync.ValueHolder
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FileProcessor @Inject constructor(
    private val capability: String,
    private val listener: SyncReporter,
    ioDispatcher: CoroutineDispatcher,
    private val fileManager: Mapper<Asset>,
    progressTime: ValueHolder
) :Emitter<Asset> {
    private val progressTimer: ValueHolder = progressTime
    /**
     * SupervisorJob keeps one failing file from cancelling the others.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(ioDispatcher + job)

    override suspend fun await(){
         job.children.forEach { it.join() }
    }

    fun handle(modelJson : Asset) {
        scope.launch {
            val start = System.currentTimeMillis()
            // A null mapping becomes empty, which reports failure below.
            val result = fileManager.map(modelJson).orEmpty()
            // SDK mode reports under the file path with the mapped result; otherwise under the
            // capability with the file name.
            listener.reportResult(
                capability = if (AppModeHelper.isSdkMode()) modelJson.path else capability,
                success = result.isNotEmpty(),
                value = if(!AppModeHelper.isSdkMode()) modelJson.name else result,
                isBinary = false
            )
            progressTimer.value = System.currentTimeMillis() - start
        }
    }

    override fun emit(data: Asset){
        handle(data)
    }

    override fun stop()= scope.cancel().run { progressTimer.value }

}
