/*
 * Binds the synapse.storage settings through the constructor, with the defaults here for unset
 * values; the initial and the ongoing subscription each get their own Subscription, whose retry
 * intervals the event handler reads.
 */
package io.obrelia.synapse.storage.axonserver

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

@ConfigurationProperties(prefix = "synapse.storage")
@ConstructorBinding
data class AxonServerStorageProperties(
    val context: String = "synapse",
    val componentName: String = "synapse-storage",
    val minTokenOffset: Int = 100,
    val token: String? = null,
    val initialSubscription: Subscription = Subscription(),
    val subscription: Subscription = Subscription(),
)
