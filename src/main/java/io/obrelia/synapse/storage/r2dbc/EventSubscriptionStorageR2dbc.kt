/*
 * Keeps event subscriptions in a reactive repository, converting between the EventSubscription
 * interface and the PersistedEventSubscription entity in both directions. After a save or delete
 * succeeds, registered listeners get an ADD, UPDATE or DELETE change holding the new and previous
 * state, while withNext changes the stored next index without notifying anyone. Delete and replace
 * first read the row and keep it in an AtomicReference carried in the Reactor context under
 * SUBSCRIPTION, so the old version can still be handed to listeners after the write.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.base.Endpoint
import io.obrelia.synapse.base.EventSubscription
import io.obrelia.synapse.exception.SubscriptionNotFoundException
import io.obrelia.synapse.storage.EventSubscriptionStorage
import io.obrelia.synapse.storage.EventSubscriptionUpdate
import io.obrelia.synapse.storage.UpdateType
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono
import reactor.util.context.ContextView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

open class EventSubscriptionStorageR2dbc(
   private val eventSubscriptionRepository: EventSubscriptionRepository
): EventSubscriptionStorage {

   companion object {
      /**
       * Context key whose contextWrite must stay downstream of the deferContextual reading it,
       * since context flows upstream and a missing key makes ContextView.get throw.
       */
      val SUBSCRIPTION = "SUBSCRIPTION"
   }

   /**
    * Copy-on-write, so a listener registered during a notification doesn't disturb the running
    * loop; a listener added twice is called twice.
    */
   private val updateListeners: MutableList<(EventSubscriptionUpdate) -> Unit> = CopyOnWriteArrayList()

   /**
    * Saves with isNew true and maps the returned row back, so ADD listeners see what the
    * repository stored; a failed save notifies nobody.
    */
   override fun add(subscription: EventSubscription): Mono<EventSubscription> =
      Mono.fromSupplier{
         map(subscription, true)
      }.flatMap {
         eventSubscriptionRepository.save(it)
      }.map { map(it) }.doOnNext {
         invokeListeners(UpdateType.ADD, it, null)
      }

   override fun withNext(
      id: String,
      next: Long
   ): Mono<EventSubscription> =
      // Only nextIndex changes; the other stored fields are left as they are, even when they
      // change meanwhile.
      eventSubscriptionRepository.updateNextIndex(id, next)
         .filter { it > 0 }
         .switchIfEmpty(
            Mono.error(SubscriptionNotFoundException("subscription not found"))
         ).flatMap {
              // Reached only when updateNextIndex reported at least one affected row (0 became
              // SubscriptionNotFoundException); the row is read again so the result carries the
              // new index.
              eventSubscriptionRepository.findById(id)
         }.map {
            map(it)
         }


   /**
    * A missing id yields an empty Mono here, not the error that delete and withNext raise.
    */
   override fun find(id: String): Mono<EventSubscription> =
      eventSubscriptionRepository.findById(id).mapNotNull {
         it?.let { map(it) }
      }

   override fun findByContext(context: String): Flux<EventSubscription> =
      eventSubscriptionRepository.findAllByContext(context).map {
         map(it)
      }

   override fun findAll(): Flux<EventSubscription> =
      eventSubscriptionRepository.findAll().map {
         map(it)
      }

   override fun delete(id: String): Mono<Void> =
      Mono.deferContextual {
         // The lambda in the contextWrite below runs per subscription, so each call gets its own
         // fresh reference.
         val ref = subscriptionFromContext(it)
         eventSubscriptionRepository.findById(id)
            .switchIfEmpty(
               Mono.error(
                  SubscriptionNotFoundException("subscription not found")
               )
            ).doOnNext{ ref.set(it) }
            .flatMap {
               eventSubscriptionRepository.deleteById(id)
            }
            .doOnSuccess {
               // Runs only after the row was found and stored in ref, so ref.get() holds the
               // deleted row; listeners get it as the old subscription and null as the new one.
               invokeListeners(UpdateType.DELETE, null, map(ref.get()))
            }
   }.contextWrite { it.put(SUBSCRIPTION, AtomicReference<PersistedEventSubscription>()) }

   /**
    * The snapshot is a copy because disabled and enabled mutate the fetched instance in place;
    * without it the old version passed to UPDATE listeners would already show the new enabled and
    * lastError values.
    */
   private fun replace(
      id: String,
      updater: (PersistedEventSubscription) -> PersistedEventSubscription
   ): Mono<PersistedEventSubscription> =
      Mono.deferContextual { contextView ->
         eventSubscriptionRepository.findById(id).switchIfEmpty(
            SubscriptionNotFoundException("$id not found").toMono()
         )
            .doOnNext {
               // keep a snapshot of the stored state so listeners receive the previous version
               subscriptionFromContext(contextView).set(it.copy())
            }
            .map {
               updater(it)
            }.flatMap {
               eventSubscriptionRepository.save(it).doOnSuccess { updatedSubscription ->
                  invokeListeners(UpdateType.UPDATE, map(updatedSubscription), map(subscriptionFromContext(contextView).get()))
               }
            }
      }.contextWrite { it.put(SUBSCRIPTION, AtomicReference<PersistedEventSubscription>()) }

   override fun disabled(
      id: String,
      reason: String
   ): Mono<Void> =
      replace(id) {
         // The same instance is returned, so the copy taken in replace is the only record of the
         // previous state.
         it.enabled = false
         it.lastError = reason
         it
      }.then()

   override fun enabled(id: String): Mono<Void> =
      replace(id) {
         it.enabled = true
         it.lastError = null
         it
      }.then()

   override fun update(eventSubscription: EventSubscription): Mono<Void> =
      replace(eventSubscription.id()) {
         // Ignores the fetched row and builds a fresh entity with isNew false from the caller's
         // subscription; the stored row serves only as the old snapshot.
         map(eventSubscription, false)
      }.then()

   private fun subscriptionFromContext(contextView: ContextView): AtomicReference<PersistedEventSubscription> =
      contextView.get(SUBSCRIPTION)

   private fun invokeListeners(
      updateType: UpdateType,
      eventSubscription: EventSubscription?,
      oldEventSubscription: EventSubscription?
   ) {
      // A throwing listener stops the remaining ones and, because this runs inside doOnNext or
      // doOnSuccess, turns the returned Mono into an error after the write has already happened.
      updateListeners.forEach {
         it(object: EventSubscriptionUpdate {
            override fun type(): UpdateType = updateType

            override fun subscription(): EventSubscription? = eventSubscription

            override fun oldSubscription(): EventSubscription? = oldEventSubscription
         })
      }
   }

   /**
    * Returns a live view, not a copy: each getter reads the entity when called, so later changes
    * show through, and a null !! field throws only when its getter is used.
    */
   private fun map(persistedEventSubscription: PersistedEventSubscription): EventSubscription  =
      object: EventSubscription {
         override fun names(): Set<String> = NamesMapper.map(persistedEventSubscription.names)
         override fun clientId(): String = persistedEventSubscription.clientId!!
         override fun componentName(): String = persistedEventSubscription.componentName!!
         override fun context(): String = persistedEventSubscription.context!!
         override fun startIndex(): Long = persistedEventSubscription.nextIndex
         override fun batchSize(): Int = persistedEventSubscription.batchSize
         override fun endpoint(): Endpoint = object: Endpoint {
            override fun url(): String = persistedEventSubscription.endpointUrl!!
            override fun type(): String = persistedEventSubscription.endpointType!!
            override fun options(): Map<String, String> =
               OptionsMapper.map(persistedEventSubscription.endpointOptions)
         }

         override fun id(): String = persistedEventSubscription.id!!
         override fun enabled(): Boolean = persistedEventSubscription.enabled
         override fun lastError(): String? = persistedEventSubscription.lastError
         override fun serverAuthenticationId(): String? = persistedEventSubscription.serverAuthentication
         override fun clientAuthenticationId(): String? = persistedEventSubscription.clientAuthentication
      }

   /**
    * Arguments are positional and must follow PersistedEventSubscription's constructor order;
    * isNew is true from add and false from update.
    */
   private fun map(eventSubscription: EventSubscription, isNew: Boolean): PersistedEventSubscription =
      PersistedEventSubscription(
         eventSubscription.id(),
         eventSubscription.clientId(),
         eventSubscription.componentName(),
         eventSubscription.context(),
         NamesMapper.map(eventSubscription.names()),
         eventSubscription.endpoint().url(),
         eventSubscription.endpoint().type(),
         OptionsMapper.map(eventSubscription.endpoint().options()),
         eventSubscription.batchSize(),
         eventSubscription.startIndex(),
         isNew,
         eventSubscription.enabled(),
         eventSubscription.clientAuthenticationId(),
         eventSubscription.serverAuthenticationId()
      )

   override fun registerListener(listener: (EventSubscriptionUpdate) -> Unit) {
      updateListeners.add(listener)
   }
}
