/*
 * Connection status with counts; only routeServers can be reassigned after construction.
 */
package io.obrelia.synapse.transport.rest

data class AxonServerConnectivity(var routeServers:Int = 0, val clusterNodes:Int = 0, val message:String? = "", val connected: Boolean = false)
