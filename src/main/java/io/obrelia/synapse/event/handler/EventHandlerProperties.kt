/*
 * Binds settings under the synapse.event-handler prefix, holding a subscription value that
 * defaults to a fresh storage-package Subscription.
 */
package io.obrelia.synapse.event.handler

import io.obrelia.synapse.storage.axonserver.Subscription

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding

@ConfigurationProperties(prefix = "synapse.event-handler")
@ConstructorBinding
class EventHandlerProperties(
    val subscription: Subscription = Subscription()
)
