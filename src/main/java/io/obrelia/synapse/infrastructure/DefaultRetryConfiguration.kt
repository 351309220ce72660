/*
 * Customizes the Resilience4j retry instance named "default". Calls are retried with no practical
 * limit on attempts. A NonTransientException stops retrying at once.
 */
package io.obrelia.synapse.infrastructure

import io.obrelia.synapse.exception.NonTransientException
import io.github.resilience4j.common.retry.configuration.RetryConfigCustomizer
import io.github.resilience4j.core.IntervalFunction
import java.time.Duration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class DefaultRetryConfiguration {

    @Bean
    fun retryConfigCustomizer(): RetryConfigCustomizer {
        return RetryConfigCustomizer.of("default") {
            it.maxAttempts(Int.MAX_VALUE)
            it.failAfterMaxAttempts(true)
            it.ignoreExceptions(NonTransientException::class.java)
            // Waits grow by a factor of 1.5 from 500 ms (500, 750, 1125 ms, and so on) and are
            // capped at 60000 ms.
            it.intervalFunction(IntervalFunction.ofExponentialBackoff(500, 1.5, Duration.ofMinutes(1).toMillis()))
        }
    }
}
