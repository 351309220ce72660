package io.obrelia.synapse.exception

/**
 * No subscription with the given id is stored.
 */
class SubscriptionNotFoundException(message: String) : RuntimeException(message)
