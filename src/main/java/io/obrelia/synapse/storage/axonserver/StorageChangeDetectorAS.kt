/*
 * Checks at startup, when the storage type property is axonserver, that the database has only ever
 * been used with the Axon Server backend. start runs checkForStorageChange synchronously through
 * runBlocking, so Spring's startup waits for the result. An empty table counts as a first run and
 * gets an AXONSERVER row, and a single AXONSERVER row lets startup continue. A row with another
 * type, or more than one row, ends the process through hardExit. The running flag is set only
 * after a check passes, and isRunning reports it.
 */
package io.obrelia.synapse.storage.axonserver

import io.obrelia.synapse.storage.r2dbc.StorageType
import io.obrelia.synapse.storage.r2dbc.StorageTypeInformation
import io.obrelia.synapse.storage.r2dbc.StorageTypeInformationRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.reactor.awaitSingle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Service
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@Service
@ConditionalOnProperty(
    name = ["synapse.storage.type"],
    havingValue = "axonserver"
)
class StorageChangeDetectorAS(private val storageTypeInformationRepository: StorageTypeInformationRepository) : SmartLifecycle {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(StorageChangeDetectorAS::class.java)
    }

    private val running = AtomicBoolean(false)

    /**
     * start is not suspending, so runBlocking holds the lifecycle thread until the repository
     * calls finish.
     */
    override fun start() {
        logger.debug("Waiting for storage check to complete")
        runBlocking {
            checkForStorageChange()
        }
        logger.debug("Proceeding with startup")
    }

    suspend fun checkForStorageChange() {
        logger.debug("Starting to detect storage change with StorageChangeDetectorAS")
        // All rows are collected so the count picks the case: 0 means first run, 1 means a later
        // run, and 2 or more is treated as inconsistent.
        val storageTypeInformationList = storageTypeInformationRepository.findAll().collectList().awaitSingle()
        if (storageTypeInformationList.isEmpty()) {
            logger.info("Detected first run of synapse")
            saveStorageTypeInformationAxonServer()
        } else if (storageTypeInformationList.size == 1) {
            logger.info("Detected consecutive run of synapse")
            storageTypeInformationList.first().let { storageTypeInformation ->
                logger.debug(
                    "Found StorageTypeInformation: {}: {}", storageTypeInformation.id, storageTypeInformation.storageType
                )
                // Only a stored AXONSERVER type lets startup continue; any other stored type means
                // the database belongs to a different backend.
                if (storageTypeInformation.storageType != StorageType.AXONSERVER) {
                    logger.error(
                        "Started synapse with AXONSERVER but database was used with " +
                                "${storageTypeInformation.storageType} storage before."
                    )
                    logger.error(
                        "You need to double-check your StorageType settings or remove the synapse database file " +
                                "before you can start this synapse again."
                    )
                    hardExit()
                    return
                }
            }
        } else {
            logger.error(
                "More than one StorageTypeInformation found! This is not supposed to happen. " +
                        "Tearing down application. " +
                        "You need to remove the synapse database file before you can start this synapse again."
            )
            hardExit()
            return
        }
        // This line is reached only on the empty-table or matching-row paths, so isRunning stays
        // false whenever the check fails.
        running.set(true)
    }

    /**
     * This saves the marker row that later startups compare against, and awaitSingle suspends
     * until the saved entity, with its id, comes back.
     */
    private suspend fun saveStorageTypeInformationAxonServer() {
        storageTypeInformationRepository.save(StorageTypeInformation(storageType = StorageType.AXONSERVER))
            .awaitSingle().let { savedStorageTypeInformation ->
                logger.debug(
                    "Saved StorageTypeInformation: {}: {}",
                    savedStorageTypeInformation.id,
                    savedStorageTypeInformation.storageType
                )
            }
    }

    // Requests a regular exit on a separate thread and halts the JVM if it is still alive after the grace period.
    fun hardExit() {
        // exitProcess runs on its own thread, so this thread can go on to the timed halt even if
        // the regular exit blocks. The finally block makes halt run even if the sleep is
        // interrupted.
        try {
            thread(start = true) {
                exitProcess(1)
            }
            logger.warn("Waiting for JVM shutdown")
            TimeUnit.SECONDS.sleep(5)
            logger.warn("Forcibly terminating the JVM")
        } finally {
            Runtime.getRuntime().halt(1)
        }
    }

    /**
     * Nothing is released here, and running is left unchanged.
     */
    override fun stop() {
        logger.debug("Shutting down StorageChangeDetectorAS")
    }

    override fun isRunning(): Boolean {
        return running.get()
    }
}
