/*
 * Constructor-bound configuration value giving the wait between subscription retries, two seconds
 * unless configured.
 */
package io.obrelia.synapse.storage.axonserver

import org.springframework.boot.context.properties.ConstructorBinding
import java.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

@ConstructorBinding
data class Subscription(
    val retryInterval : Duration = 2.seconds.toJavaDuration()
)
