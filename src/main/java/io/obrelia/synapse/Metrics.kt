/*
 * Shared metric names and tag keys: completed and failed counters for command and query handlers,
 * dispatch metrics for commands, queries and events, and tag keys to label them.
 */
package io.obrelia.synapse

const val METRIC_COMMANDS_COMPLETED = "commands.handler.completed";
const val METRIC_COMMANDS_FAILED = "commands.handler.failed";

const val METRIC_QUERIES_COMPLETED = "queries.handler.completed";
const val METRIC_QUERIES_FAILED = "queries.handler.failed";

const val METRIC_COMMANDS_DISPATCH = "commands.dispatch"
const val METRIC_QUERYS_DISPATCH = "queries.dispatch"
const val METRIC_EVENTS_DISPATCH = "events.dispatch"

const val METRIC_TAG_COMMAND_NAME = "command"
const val METRIC_TAG_QUERY_NAME = "query"
const val METRIC_TAG_ENDPOINT = "endpoint"
const val METRIC_TAG_ERROR_CODE = "error"
const val METRIC_TAG_CONTEXT = "context"
