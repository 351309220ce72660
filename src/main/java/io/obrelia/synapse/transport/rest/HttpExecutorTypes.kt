/*
 * Type strings that HttpEventExecutors matches to choose an executor class.
 */
package io.obrelia.synapse.transport.rest

const val HTTP_RAW = "http-raw"
const val HTTP_MESSAGE = "http-message"
const val HTTP_LIST_OF_MESSAGES = "http-list-of-messages"
