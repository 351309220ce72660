/*
 * A marker type for token-based server authentication that adds no members of its own.
 */
package io.obrelia.synapse.base

interface TokenServerAuthenticationBase : ServerAuthentication
