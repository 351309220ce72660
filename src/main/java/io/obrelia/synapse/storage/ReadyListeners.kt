package io.obrelia.synapse.storage

/**
 * Listeners waiting for the stored configuration to be ready; each runs once, at once when it is
 * registered after that.
 */
class ReadyListeners {
    private val listeners = mutableListOf<() -> Unit>()
    private var ready = false

    @Synchronized
    fun register(listener: () -> Unit) {
        listeners.add(listener)
        if (ready) listener()
    }

    @Synchronized
    fun ready() {
        // The flag makes later ready() calls do nothing, so a listener kept in the list never runs
        // twice.
        if (!ready) {
            ready = true
            listeners.forEach { it() }
        }
    }
}
