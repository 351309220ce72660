package io.obrelia.synapse.transport.rest

import io.obrelia.synapse.event.handler.Event
import io.obrelia.synapse.model.EventMessage

/**
 * Copies every event field into the JSON message model, and aggregate fields are copied even for
 * non-domain events.
 */
fun asEventMessage(event: Event): EventMessage =
    EventMessage().apply {
        id = event.messageIdentifier()
        metaData = event.metaData()
        // name and payloadType both take the payload type.
        name = event.payloadType()
        payloadType = event.payloadType()
        payloadRevision = event.payloadRevision()
        // The payload is converted to JSON rather than passed on as raw bytes.
        payload = JsonUtils.asJson(event.payloadData())
        aggregateId = event.aggregateId()
        aggregateType = event.aggregateType()
        sequenceNumber = event.sequenceNumber()
        dateTime = event.timestamp()
        index = event.index()
    }
