/*
 * Marker combining context and authentication details needed to query event store information.
 */
package io.obrelia.synapse.event.information

import io.obrelia.synapse.event.dispatcher.AuthenticableRequest
import io.obrelia.synapse.event.dispatcher.Contextful

interface EventStoreInformationRequest: Contextful, AuthenticableRequest
