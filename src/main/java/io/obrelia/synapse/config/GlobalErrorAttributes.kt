/*
 * Exposes Spring Boot's default reactive error attributes, unchanged, as an injectable component.
 */
package io.obrelia.synapse.config

import org.springframework.boot.web.reactive.error.DefaultErrorAttributes
import org.springframework.stereotype.Component

@Component
class GlobalErrorAttributes: DefaultErrorAttributes()
