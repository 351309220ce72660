/*
 * Cancels the connection manager's connections for a context whenever the context controller
 * reports that context as deleted; added contexts are ignored.
 */
package io.obrelia.synapse.axonserver

import io.obrelia.synapse.DefaultAxonServerConnectionManager
import org.springframework.stereotype.Component

@Component
class ConnectionController(
    axonServerContextController: AxonServerContextController,
    axonServerConnectionManager: DefaultAxonServerConnectionManager
) {

    init {

        axonServerContextController.registerListener {
            if (it.isDelete) {
                axonServerConnectionManager.cancelConnections(it.context())
            }
        }
    }
}
