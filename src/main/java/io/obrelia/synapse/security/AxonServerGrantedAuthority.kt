/*
 * Exposes a ContextRole as a Spring authority string in the form role@context.
 */
package io.obrelia.synapse.security

import io.obrelia.axonserver.grpc.admin.ContextRole
import org.springframework.security.core.GrantedAuthority

class AxonServerGrantedAuthority(private val contextRole: ContextRole) : GrantedAuthority {
    override fun getAuthority(): String = "${contextRole.role}@${contextRole.context}"
}
