/*
 * Adapts a gRPC context update type to ContextUpdate, deriving both flags from it; without a type,
 * the update counts as CREATED.
 */
package io.obrelia.synapse.axonserver

import io.obrelia.axonserver.grpc.admin.ContextUpdateType

internal class SimpleContextUpdate(
    private val context: String,
    private val type: ContextUpdateType = ContextUpdateType.CREATED
) : ContextUpdate {

    override fun context(): String {
        return context
    }

    override val isAdd =
        type == ContextUpdateType.CREATED

    override val isDelete =
        type == ContextUpdateType.DELETED
}
