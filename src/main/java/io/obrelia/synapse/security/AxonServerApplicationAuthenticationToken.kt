/*
 * Carries an application token as the credentials of a Spring Authentication, while name, details
 * and principal are fixed placeholder strings.
 */
package io.obrelia.synapse.security

import org.springframework.security.core.Authentication
import org.springframework.security.core.GrantedAuthority

class AxonServerApplicationAuthenticationToken(val token: String) : Authentication {
    private var authenticated: Boolean = false
    private var grantedAuthorities: Collection<GrantedAuthority> = arrayListOf()

    /**
     * The one-argument constructor leaves the token unauthenticated with no authorities; this one
     * marks it authenticated with the given authorities.
     */
    constructor(token: String, grantedAuthorities: Collection<GrantedAuthority>) : this(token) {
        this.grantedAuthorities = grantedAuthorities
        this.authenticated = true
    }

    override fun getName(): String {
        return "UNAVAILABLE"
    }

    override fun getAuthorities(): Collection<GrantedAuthority> = grantedAuthorities

    override fun getCredentials(): Any = token

    override fun getDetails(): Any = "UNAVAILABLE"

    override fun getPrincipal(): Any = "UNAVAILABLE"

    override fun isAuthenticated(): Boolean = authenticated
    override fun setAuthenticated(isAuthenticated: Boolean) {
        authenticated = isAuthenticated
    }
}
