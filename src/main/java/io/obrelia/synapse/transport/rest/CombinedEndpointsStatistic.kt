/*
 * Groups event, command and query handler endpoint statistics with the authentication statistic;
 * all four are required.
 */
package io.obrelia.synapse.transport.rest

data class CombinedEndpointsStatistic(var eventHandlerStats: EndpointsStatistic,
                                      var commandHandlerStats:EndpointsStatistic,
                                      var queryHandlerStats:EndpointsStatistic,
                                      var authStatistic: AuthStatistic)
