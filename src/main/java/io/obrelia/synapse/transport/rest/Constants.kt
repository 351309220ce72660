/*
 * Names of the ObreLia request and response headers used by the REST transport, plus the standard
 * Content-Type header and a vendor JSON media type for event lists.
 */
package io.obrelia.synapse.transport.rest

const val HEADER_PAYLOAD_TYPE = "ObreLia-PayloadType"
const val HEADER_PAYLOAD_REVISION = "ObreLia-PayloadRevision"
const val HEADER_COMMAND_NAME = "ObreLia-CommandName"
const val HEADER_MESSAGE_ID = "ObreLia-MessageId"
const val HEADER_PRIORITY = "ObreLia-Priority"
const val HEADER_QUERY_NAME = "ObreLia-QueryName"
/**
 * Standard HTTP header name, read from command requests and written on command responses.
 */
const val HEADER_CONTENT_TYPE = "Content-Type"
const val HEADER_ROUTING_KEY = "ObreLia-RoutingKey"
const val HEADER_EVENT_NAME = "ObreLia-EventName"
const val HEADER_DATE_TIME = "ObreLia-DateTime"
const val HEADER_INDEX = "ObreLia-Index"
const val HEADER_AGGREGATE_ID = "ObreLia-AggregateId"
const val HEADER_AGGREGATE_TYPE = "ObreLia-AggregateType"
const val HEADER_SEQUENCE_NUMBER = "ObreLia-SequenceNumber"

const val CONTENT_TYPE_EVENT_LIST = "application/vnd.obrelia.event.list+json"
