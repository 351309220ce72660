package io.obrelia.synapse.event.handler

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn

private fun <T> Flow<T>.bufferedChunks(maxChunkSize: Int): Flow<List<T>> {
    require(maxChunkSize >= 1)
    return flow {
        coroutineScope {
            val upstreamChannel = buffer(maxChunkSize).produceIn(this)
            while (true) {
                val bufferChunks = ArrayList<T>(maxChunkSize)
                // Suspends for the first element; once upstream closes, the loop ends, so an empty
                // chunk is never emitted.
                bufferChunks.add(upstreamChannel.receiveCatching().getOrNull() ?: break)
                while (bufferChunks.size < maxChunkSize) {
                    // tryReceive never suspends, so a chunk holds only what is already buffered: 3
                    // ready with max 100 emits 3.
                    bufferChunks.add(upstreamChannel.tryReceive().getOrNull() ?: break)
                }
                emit(bufferChunks)
            }
        }
    }
}
