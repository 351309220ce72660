/*
 * One change to a command subscription: its UpdateType plus new and previous values, either
 * possibly null.
 */
package io.obrelia.synapse.storage

import io.obrelia.synapse.command.handler.CommandSubscription

interface CommandSubscriptionUpdate {
    fun type(): UpdateType
    fun subscription(): CommandSubscription?
    fun oldSubscription(): CommandSubscription?
}
