/*
 * Suspending, callable contract that turns one command request into its response.
 */
package io.obrelia.synapse.command.handler

interface CommandExecutor {
    suspend operator fun invoke(command: CommandRequest): CommandResponse
}
