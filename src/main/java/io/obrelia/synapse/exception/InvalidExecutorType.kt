/*
 * Invalid-request messaging error naming the rejected executor type.
 */
package io.obrelia.synapse.exception

class InvalidExecutorType(type: String) : MessagingException(ErrorCode.INVALID_REQUEST, "Invalid executor type $type")
