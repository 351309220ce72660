package io.obrelia.synapse.event.handler

import java.time.Duration

import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

import org.springframework.boot.context.properties.ConstructorBinding

/**
 * Constructor-bound settings; an unset retry interval falls back to two seconds, converted to a
 * java.time Duration.
 */
@ConstructorBinding
data class Subscription(
    val retryInterval: Duration = 2.seconds.toJavaDuration()
)
