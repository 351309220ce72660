package io.obrelia.synapse.event.handler.distribution.balancing

import java.time.Duration

/**
 * Checks that the duration is neither negative nor zero.
 */
fun Duration.isPositive() = !this.isNegative && !this.isZero
