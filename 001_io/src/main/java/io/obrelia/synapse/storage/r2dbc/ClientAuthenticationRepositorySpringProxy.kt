/*
 * Implements ClientAuthenticationRepository by handing each repository call to
 * Interceptors.DynamicAdvisedInterceptor, together with a shared AdvisedSupport, a reflective
 * Method handle for the operation and the call's arguments, then casting the returned object back
 * to the declared Flux or Mono type. The AdvisedSupport lives in one field that _setAdvised fills
 * and _getAdvised returns. The Advised methods forward straight to it, so the proxy configuration
 * can be read and changed through the repository object itself. equals, hashCode, toString and
 * clone go through their own interceptor calls with a Callable that wraps the inherited behaviour.
 * The Method handles are looked up once, when the class is initialised, and all instances share
 * them.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedClientAuthenticationMeta

import java.lang.reflect.Method
import java.util.concurrent.Callable

import org.aopalliance.aop.Advice
import org.reactivestreams.Publisher
import org.springframework.aop.Advisor
import org.springframework.aop.SpringProxy
import org.springframework.aop.TargetClassAware
import org.springframework.aop.TargetSource
import org.springframework.aop.framework.Advised
import org.springframework.aop.framework.AdvisedSupport
import org.springframework.aop.framework.AopConfigException
import org.springframework.aop.framework.Interceptors
import org.springframework.aop.framework._AdvisedSupportAware
import org.springframework.data.repository.reactive.ReactiveCrudRepository

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Combines three contracts: the repository interface callers use, the SpringProxy marker, and
 * Advised, so code holding the repository can also inspect and alter its advice chain.
 */
class `ClientAuthenticationRepository$$SpringProxy$d479d4ae` : ClientAuthenticationRepository, SpringProxy, Advised, _AdvisedSupportAware {
  /**
   * Must be set through _setAdvised before any Advised method is used: those methods apply a
   * non-null cast to this field and throw on null instead of returning a default.
   */
  private var advised: AdvisedSupport? = null

  /**
   * EqualsInterceptor receives the configuration, this proxy and the other object, and the
   * Callable wraps the inherited identity comparison for it to call.
   */
  override fun equals(other: Any?): Boolean = Interceptors.EqualsInterceptor.intercept(this.advised, this, other, Callable {
    super.equals(other) }) as Boolean

  /**
   * Unlike equals and hashCode, toString goes through the general DynamicAdvisedInterceptor with
   * the Object.toString handle from the companion, so it is dispatched like the repository
   * methods, with the superclass string wrapped as the Callable.
   */
  override fun toString(): String = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, toStringMethod,
      emptyArray<Any>(), Callable { super.toString() }) as String

  /**
   * HashCodeInterceptor is given only the configuration and the inherited hash, so this proxy
   * instance is not one of its inputs.
   */
  override fun hashCode(): Int = Interceptors.HashCodeInterceptor.intercept(this.advised, Callable { super.hashCode() }) as Int

  // This class is not Cloneable, so the default Object.clone() always fails.
  @Throws(CloneNotSupportedException::class)
  protected fun clone(): Any? = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this,
      cloneMethod, emptyArray<Any>(), Callable { throw CloneNotSupportedException() })

  /**
   * Repository overrides pass null in place of a Callable because the interface has no inherited
   * body to wrap. The handle passed here, saveAllPublisherMethod, is the only thing that
   * distinguishes this overload from the Iterable one below.
   */
  override fun <S : PersistedClientAuthenticationMeta> saveAll(entityStream: Publisher<S>): Flux<S> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, saveAllPublisherMethod,
      arrayOf(entityStream), null) as Flux<S>

  override fun <S : PersistedClientAuthenticationMeta> saveAll(entities: Iterable<S>): Flux<S> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, saveAllIterableMethod,
      arrayOf(entities), null) as Flux<S>

  override fun findById(id: Publisher<String>): Mono<PersistedClientAuthenticationMeta> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, findByIdPublisherMethod,
      arrayOf(id), null) as Mono<PersistedClientAuthenticationMeta>

  /**
   * findById(String) is paired with findByIdMethod, which was looked up as findById(Object)
   * because the ID type parameter of ReactiveCrudRepository erases to Object. The String is passed
   * as the single element of arrayOf(id).
   */
  override fun findById(id: String): Mono<PersistedClientAuthenticationMeta> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, findByIdMethod, arrayOf(id), null) as Mono<PersistedClientAuthenticationMeta>

  override fun existsById(id: String): Mono<Boolean> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, existsByIdMethod, arrayOf(id), null) as Mono<Boolean>

  override fun existsById(id: Publisher<String>): Mono<Boolean> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, existsByIdPublisherMethod, arrayOf(id), null) as Mono<Boolean>

  override fun findAllById(ids: Iterable<String>): Flux<PersistedClientAuthenticationMeta> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, findAllByIdIterableMethod,
      arrayOf(ids), null) as Flux<PersistedClientAuthenticationMeta>

  override fun findAllById(idStream: Publisher<String>): Flux<PersistedClientAuthenticationMeta> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this,
      findAllByIdPublisherMethod, arrayOf(idStream), null) as Flux<PersistedClientAuthenticationMeta>

  override fun deleteById(id: String): Mono<Void> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, deleteByIdMethod, arrayOf(id), null) as Mono<Void>

  override fun deleteById(id: Publisher<String>): Mono<Void> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, deleteByIdPublisherMethod, arrayOf(id), null) as Mono<Void>

  /**
   * The Iterable may hold null ids according to the signature, and it is passed through unchanged
   * inside a one-element array.
   */
  override fun deleteAllById(ids: Iterable<String?>): Mono<Void> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, deleteAllByIdMethod, arrayOf(ids), null) as Mono<Void>

  override fun deleteAll(entities: Iterable<PersistedClientAuthenticationMeta?>): Mono<Void> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, deleteAllIterableMethod,
      arrayOf(entities), null) as Mono<Void>

  override fun deleteAll(entityStream: Publisher<out PersistedClientAuthenticationMeta?>): Mono<Void> =
      Interceptors.DynamicAdvisedInterceptor.intercept(this.advised, this, deleteAllPublisherMethod,
      arrayOf(entityStream), null) as Mono<Void>

  /**
   * Calls without parameters pass an empty array, not null, matching the zero parameters of
   * deleteAllMethod.
   */
  override fun deleteAll(): Mono<Void> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, deleteAllMethod, emptyArray<Any>(), null) as Mono<Void>

  override fun findAll(): Flux<PersistedClientAuthenticationMeta> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, findAllMethod, emptyArray<Any>(), null) as Flux<PersistedClientAuthenticationMeta>

  /**
   * If the interceptor returns null, the non-null cast throws, so callers never receive a null
   * Mono. The Long element type is not checked by the cast, because generic arguments are erased.
   */
  override fun count(): Mono<Long> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, countMethod, emptyArray<Any>(), null) as Mono<Long>

  override fun delete(entity: PersistedClientAuthenticationMeta): Mono<Void> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, deleteMethod, arrayOf(entity), null) as Mono<Void>

  override fun <S: PersistedClientAuthenticationMeta> save(entity: S): Mono<S> = Interceptors.DynamicAdvisedInterceptor.intercept(this.advised,
      this, saveMethod, arrayOf(entity), null) as Mono<S>

  /**
   * Casts to TargetClassAware, the supertype that declares getTargetClass, while the other
   * forwarding methods cast to Advised. Either cast throws if advised is still null.
   */
  override fun getTargetClass(): Class<*>? = (this.advised as TargetClassAware).getTargetClass()

  override fun isProxyTargetClass(): Boolean = (this.advised as Advised).isProxyTargetClass()

  /**
   * Advisor changes alter the shared AdvisedSupport, so they apply to every later call dispatched
   * with it. When isFrozen is true, Spring's AdvisedSupport rejects such changes with
   * AopConfigException.
   */
  override fun addAdvisor(pos: Int, advisor: Advisor?) = (this.advised as Advised).addAdvisor(pos, advisor)

  override fun addAdvisor(advisor: Advisor) = (this.advised as Advised).addAdvisor(advisor)

  override fun setExposeProxy(exposeProxy: Boolean) = (this.advised as Advised).setExposeProxy(exposeProxy)

  override fun isExposeProxy(): Boolean = (this.advised as Advised).isExposeProxy()

  /**
   * Replaces the target source held by the shared configuration, so every instance that shares
   * this AdvisedSupport sees the new target.
   */
  override fun setTargetSource(targetSource: TargetSource?) = (this.advised as Advised).setTargetSource(targetSource)

  override fun addAdvice(advice: Advice?) = (this.advised as Advised).addAdvice(advice)

  override fun addAdvice(pos: Int, advice: Advice?) = (this.advised as Advised).addAdvice(pos, advice)

  override fun getTargetSource(): TargetSource = (this.advised as Advised).getTargetSource()

  override fun setPreFiltered(preFiltered: Boolean) = (this.advised as Advised).setPreFiltered(preFiltered)

  override fun isPreFiltered(): Boolean = (this.advised as Advised).isPreFiltered()

  override fun getProxiedInterfaces(): Array<Class<*>> = (this.advised as Advised).getProxiedInterfaces()

  override fun isInterfaceProxied(intf: Class<*>?): Boolean = (this.advised as
      Advised).isInterfaceProxied(intf)

  override fun getAdvisors(): Array<Advisor> = (this.advised as Advised).getAdvisors()

  override fun getAdvisorCount(): Int = (this.advised as Advised).getAdvisorCount()

  override fun removeAdvisor(advisor: Advisor?): Boolean = (this.advised as
      Advised).removeAdvisor(advisor)

  /**
   * An index outside the current advisor list makes Spring's AdvisedSupport throw
   * AopConfigException rather than return a value.
   */
  override fun removeAdvisor(index: Int) = (this.advised as Advised).removeAdvisor(index)

  override fun replaceAdvisor(a: Advisor?, b: Advisor?): Boolean = (this.advised as
      Advised).replaceAdvisor(a, b)

  override fun removeAdvice(advice: Advice?): Boolean = (this.advised as Advised).removeAdvice(advice)

  override fun toProxyConfigString(): String = (this.advised as Advised).toProxyConfigString()

  override fun indexOf(advice: Advice?): Int = (this.advised as Advised).indexOf(advice)

  override fun indexOf(advisor: Advisor?): Int = (this.advised as Advised).indexOf(advisor)

  override fun isFrozen(): Boolean = (this.advised as Advised).isFrozen()

  /**
   * Returns the raw field, which is null before _setAdvised. Unlike the Advised forwarding
   * methods, it applies no cast.
   */
  override fun _getAdvised(): AdvisedSupport? = this.advised

  /**
   * Every method reads the field again on each call, so a replacement takes effect from the next
   * call onward.
   */
  override fun _setAdvised(advised: AdvisedSupport?) {
    this.advised = advised
  }

  /**
   * Keeping the handles in the companion means the reflective lookups run once per class
   * initialisation rather than on every call.
   */
  companion object {
    private val saveAllIterableMethod: Method?

    private val findAllByIdPublisherMethod: Method?

    private val countMethod: Method?

    private val cloneMethod: Method?

    private val deleteByIdPublisherMethod: Method?

    private val findAllMethod: Method?

    private val findByIdPublisherMethod: Method?

    private val deleteAllPublisherMethod: Method?

    private val toStringMethod: Method?

    private val existsByIdMethod: Method?

    private val saveMethod: Method?

    private val saveAllPublisherMethod: Method?

    private val findAllByIdIterableMethod: Method?

    private val deleteMethod: Method?

    private val deleteByIdMethod: Method?

    private val deleteAllByIdMethod: Method?

    private val existsByIdPublisherMethod: Method?

    private val deleteAllMethod: Method?

    private val deleteAllIterableMethod: Method?

    private val findByIdMethod: Method?

    init {
      // If a lookup fails, the exception escapes the static initialiser. The first use of the
      // class then fails with ExceptionInInitializerError and later uses fail with
      // NoClassDefFoundError.
      try {
        // getMethod selects the overload by its exact parameter types, so Iterable here and
        // Publisher at saveAllPublisherMethod pick the two distinct saveAll signatures.
        saveAllIterableMethod =
            ReactiveCrudRepository::class.java.getMethod("saveAll", Iterable::class.java)
        findAllByIdPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("findAllById", Publisher::class.java)
        countMethod = ReactiveCrudRepository::class.java.getMethod("count")
        // Object.clone is protected, and getMethod only finds public members, so getDeclaredMethod
        // on Object is needed to obtain this handle.
        cloneMethod = Any::class.java.getDeclaredMethod("clone")
        deleteByIdPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("deleteById", Publisher::class.java)
        findAllMethod = ReactiveCrudRepository::class.java.getMethod("findAll")
        findByIdPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("findById", Publisher::class.java)
        deleteAllPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("deleteAll", Publisher::class.java)
        toStringMethod = Any::class.java.getMethod("toString")
        // existsById is looked up with Object because ID erases to Object in the interface. A
        // lookup with String would find no such method and fail class initialisation.
        existsByIdMethod =
            ReactiveCrudRepository::class.java.getMethod("existsById", Any::class.java)
        // save, delete, deleteById and findById all use Object for the same erasure reason, since
        // their parameters are typed T or ID.
        saveMethod = ReactiveCrudRepository::class.java.getMethod("save", Any::class.java)
        saveAllPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("saveAll", Publisher::class.java)
        findAllByIdIterableMethod =
            ReactiveCrudRepository::class.java.getMethod("findAllById", Iterable::class.java)
        deleteMethod = ReactiveCrudRepository::class.java.getMethod("delete", Any::class.java)
        deleteByIdMethod = ReactiveCrudRepository::class.java.getMethod("deleteById", Any::class.java)
        deleteAllByIdMethod =
            ReactiveCrudRepository::class.java.getMethod("deleteAllById", Iterable::class.java)
        existsByIdPublisherMethod =
            ReactiveCrudRepository::class.java.getMethod("existsById", Publisher::class.java)
        deleteAllMethod = ReactiveCrudRepository::class.java.getMethod("deleteAll")
        deleteAllIterableMethod =
            ReactiveCrudRepository::class.java.getMethod("deleteAll", Iterable::class.java)
        findByIdMethod = ReactiveCrudRepository::class.java.getMethod("findById", Any::class.java)
      } catch (e: Throwable) {
        throw e
      }
    }
  }
}
