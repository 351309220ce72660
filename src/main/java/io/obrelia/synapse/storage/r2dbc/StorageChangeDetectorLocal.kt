/*
 * Checks at startup that the database was last used with LOCAL storage, and stops the application
 * otherwise. Spring calls start, which waits while checkForStorageChange reads every stored
 * storage-type record. No records means a first run, so a LOCAL record is saved; a single LOCAL
 * record passes; anything else ends the JVM through hardExit. Both passing paths publish
 * SynapseConfigurationCaughtUpEvent before marking the bean running.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.SynapseConfigurationCaughtUpEvent
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.reactor.awaitSingle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Service
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@Service
@ConditionalOnProperty(name = ["synapse.storage.type"], havingValue = "local", matchIfMissing = true)
class StorageChangeDetectorLocal(
        private val storageTypeInformationRepository: StorageTypeInformationRepository,
        private val publisher: ApplicationEventPublisher
) : SmartLifecycle {

    /**
     * Stays false until a check passes, so after a failed check isRunning reports false.
     */
    private val running = AtomicBoolean()

    companion object {
        val logger: Logger = LoggerFactory.getLogger(StorageChangeDetectorLocal::class.java)
    }

    /**
     * runBlocking holds the calling lifecycle thread until the whole check, including any
     * first-run save, has finished.
     */
    override fun start() = runBlocking {
        checkForStorageChange()
    }

    suspend fun checkForStorageChange() {
        logger.info("Starting to detect storage change with StorageChangeDetectorLocal")

        // Loads every record into one list; an empty table gives an empty list, which is the
        // first-run branch below.
        val storageTypeInformationList = storageTypeInformationRepository.findAll().collectList().awaitSingle()
        if (storageTypeInformationList.isNotEmpty()) {
            if (storageTypeInformationList.size == 1) {
                logger.info("Detected consecutive run of synapse")
                val first = storageTypeInformationList.first()
                logger.debug("Found StorageTypeInformation: {}: {}", first.id, first.storageType)
                // Any stored type other than LOCAL means this database was used with another
                // storage mode.
                if (first.storageType !== StorageType.LOCAL) {
                    logger.error("Started synapse with LOCAL but database was used with " + first.storageType + " storage before.")
                    logger.error("You need to double-check your StorageType settings or remove the synapse database file before you can start this synapse again." )
                    hardExit()
                } else {
                    publisher.publishEvent(SynapseConfigurationCaughtUpEvent)
                    running.set(true)
                }
            } else {
                logger.error("More than one StorageTypeInformation found! This is not supposed to happen. Tearing down application. You need to remove the synapse database file before you can start this synapse again.")
                hardExit()
            }
        } else {
            //first run or empty database, just save the StorageTypeInformation
            logger.info("Detected first run of synapse")
            val info = storageTypeInformationRepository.save(StorageTypeInformation(StorageType.LOCAL)).awaitSingle()
            logger.debug("Saved StorageTypeInformation: {}: {}", info.id, info.storageType)
            publisher.publishEvent(SynapseConfigurationCaughtUpEvent)
            running.set(true)
        }
    }


    /**
     * exitProcess runs on its own thread because it blocks while shutdown hooks run; this thread
     * waits five seconds and then calls halt, which skips the hooks, in case that shutdown has not
     * ended the JVM.
     */
    fun hardExit() {
        thread(start = true) { exitProcess(1) }
        val sleepInSeconds = 5L
        logger.warn("Waiting for JVM shutdown")
        TimeUnit.SECONDS.sleep(sleepInSeconds)
        logger.warn("Forcibly terminating the JVM")
        Runtime.getRuntime().halt(1)
    }

    override fun stop() {
        logger.debug("Shutting down StorageChangeDetectorLocal")
    }

    override fun isRunning(): Boolean = running.get()
}
