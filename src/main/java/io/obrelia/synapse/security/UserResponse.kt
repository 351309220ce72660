/*
 * Carries a user name together with its role names.
 */
package io.obrelia.synapse.security

data class UserResponse(val roles: Collection<String>, val user: String)
