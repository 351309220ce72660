/*
 * Sends every call on the token-server-authentication repository through an advice configuration
 * held in one mutable field. Each repository method packs its arguments into an array and passes
 * them to DynamicAdvisedInterceptor.intercept, along with the proxy and a cached reflective Method
 * naming the ReactiveCrudRepository operation. It then casts the result back to the declared
 * Reactor type. equals, hashCode, toString and clone go through their own intercept calls and also
 * pass a small Callable/Runnable that reaches the proxy's inherited Object behaviour through the
 * internal accessors. The Advised methods forward to the AdvisedSupport stored by _setAdvised, so
 * that call must come first.
 */
package io.obrelia.synapse.storage.r2dbc

import io.obrelia.synapse.storage.model.PersistedTokenServerAuthentication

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

class `TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45` : TokenServerAuthenticationRepository, SpringProxy, Advised, _AdvisedSupportAware {
    /**
     * Holds the proxy and the compared object so the equals interceptor can reach the inherited
     * identity comparison later; run discards the Boolean while call returns it boxed.
     */
    private class CallableRunnableTokenServerAuthenticationRepositorySpringProxy1(
        val proxy: `TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
        val other: Any?
    ) :
        Callable<Any?>,
        Runnable {
        override fun run() {
            proxy.equalsAccessor(other)
        }

        override fun call(): Any? {
            return proxy.equalsAccessor(other)
        }
    }

    /**
     * Gives the toString interceptor a way back to the proxy's inherited Any.toString; it captures
     * only the proxy because toString takes no argument.
     */
    private class CallableRunnableTokenServerAuthenticationRepositorySpringProxy2(val proxy: `TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`) :
        Callable<Any?>,
        Runnable {
        override fun run() {
            proxy.toStringAccessor()
        }

        override fun call(): Any? {
            return proxy.toStringAccessor()
        }
    }

    /**
     * Lets the hashCode interceptor reach the identity hash inherited from Any, bypassing the
     * overridden hashCode that would route back through the interceptor.
     */
    private class CallableRunnableTokenServerAuthenticationRepositorySpringProxy3(val proxy: `TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`) :
        Callable<Any?>,
        Runnable {
        override fun run() {
            proxy.hashCodeAccessor()
        }

        override fun call(): Any? {
            return proxy.hashCodeAccessor()
        }
    }

    /**
     * Both entry points end in cloneAccessor, so whichever one the interceptor invokes, the caller
     * sees CloneNotSupportedException; run rethrows it unchanged.
     */
    private class CallableRunnableTokenServerAuthenticationRepositorySpringProxy4(val proxy: `TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`) :
        Callable<Any?>,
        Runnable {
        override fun run() {
            try {
                proxy.cloneAccessor()
            } catch (e: Throwable) {
                throw e
            }
        }

        override fun call(): Any? {
            return proxy.cloneAccessor()
        }
    }

    /**
     * The Publisher itself is the single array entry, so nothing subscribes to it here. The cast
     * checks only that the result is a Flux, because S is erased, so a wrong element type surfaces
     * only when elements are used.
     */
    override fun <S : PersistedTokenServerAuthentication> saveAll(entityStream: Publisher<S>): Flux<S> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            saveAllPublisherMethod,
            arrayOf<Any?>(entityStream),
            null
        ) as Flux<S>
    }

    /**
     * Pairs the Iterable overload with saveAllIterableMethod, so the interceptor receives the
     * Method matching the overload the caller actually chose.
     */
    override fun <S : PersistedTokenServerAuthentication> saveAll(entities: Iterable<S>): Flux<S> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            saveAllIterableMethod,
            arrayOf<Any?>(entities),
            null
        ) as Flux<S>
    }

    /**
     * Uses findById(Publisher), which keeps it distinct from the String overload, whose parameter
     * erases to Object.
     */
    override fun findById(id: Publisher<String>): Mono<PersistedTokenServerAuthentication> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            findByIdPublisherMethod,
            arrayOf<Any?>(id),
            null
        ) as Mono<PersistedTokenServerAuthentication>
    }

    /**
     * A String id maps to findById(Object) because the ID type parameter erases to Object. For
     * example, findById("abc") sends that Method with the one-element array ["abc"].
     */
    override fun findById(id: String): Mono<PersistedTokenServerAuthentication> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            findByIdMethod,
            arrayOf<Any?>(id),
            null
        ) as Mono<PersistedTokenServerAuthentication>
    }

    /**
     * The result is cast to the non-null Mono<Boolean>, so a null coming back from intercept fails
     * the cast here rather than later in the caller.
     */
    override fun existsById(id: String): Mono<Boolean> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`, existsByIdMethod, arrayOf<Any?>(id), null
        ) as Mono<Boolean>
    }

    override fun existsById(id: Publisher<String>): Mono<Boolean> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            existsByIdPublisherMethod,
            arrayOf<Any?>(id),
            null
        ) as Mono<Boolean>
    }

    /**
     * The whole collection is one argument, so the array has length 1 whether the Iterable holds
     * zero ids or thousands.
     */
    override fun findAllById(ids: Iterable<String>): Flux<PersistedTokenServerAuthentication> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            findAllByIdIterableMethod,
            arrayOf<Any?>(ids),
            null
        ) as Flux<PersistedTokenServerAuthentication>
    }

    override fun findAllById(idStream: Publisher<String>): Flux<PersistedTokenServerAuthentication> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            findAllByIdPublisherMethod,
            arrayOf<Any?>(idStream),
            null
        ) as Flux<PersistedTokenServerAuthentication>
    }

    /**
     * Goes to deleteById(Object), not the Publisher form, for the same erasure reason as
     * findById(String).
     */
    override fun deleteById(id: String): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteByIdMethod,
            arrayOf<Any?>(id),
            null
        ) as Mono<Void>
    }

    override fun deleteById(id: Publisher<String>): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteByIdPublisherMethod,
            arrayOf<Any?>(id),
            null
        ) as Mono<Void>
    }

    /**
     * deleteAllById exists here only with an Iterable, so it has a single Method constant with no
     * overload partner.
     */
    override fun deleteAllById(ids: Iterable<String>): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteAllByIdMethod,
            arrayOf<Any?>(ids),
            null
        ) as Mono<Void>
    }

    /**
     * This is one of three deleteAll overloads (Iterable, Publisher, none), and each is paired
     * with its own Method constant.
     */
    override fun deleteAll(entities: Iterable<PersistedTokenServerAuthentication>): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteAllIterableMethod,
            arrayOf<Any?>(entities),
            null
        ) as Mono<Void>
    }

    override fun deleteAll(entityStream: Publisher<out PersistedTokenServerAuthentication>): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteAllPublisherMethod,
            arrayOf<Any?>(entityStream),
            null
        ) as Mono<Void>
    }

    /**
     * A no-argument operation passes an empty array rather than null, so the argument array always
     * exists and its length matches the Method's parameter count, 0 here.
     */
    override fun deleteAll(): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteAllMethod,
            emptyArray<Any?>(),
            null
        ) as Mono<Void>
    }

    override fun findAll(): Flux<PersistedTokenServerAuthentication> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            findAllMethod,
            emptyArray<Any?>(),
            null
        ) as Flux<PersistedTokenServerAuthentication>
    }

    /**
     * The cast is checked only against Mono, so the Long inside is trusted as returned.
     */
    override fun count(): Mono<Long> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            countMethod,
            emptyArray<Any?>(),
            null
        ) as Mono<Long>
    }

    /**
     * Maps to delete(Object), since the entity type parameter of ReactiveCrudRepository erases to
     * Object.
     */
    override fun delete(entity: PersistedTokenServerAuthentication): Mono<Void> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            deleteMethod,
            arrayOf<Any?>(entity),
            null
        ) as Mono<Void>
    }

    /**
     * Even though S is bounded by the entity type, the Method is save(Object), and the returned
     * Mono is only re-typed as Mono<S>.
     */
    override fun <S : PersistedTokenServerAuthentication> save(entity: S): Mono<S> {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`, saveMethod, arrayOf<Any?>(entity), null
        ) as Mono<S>
    }

    /**
     * Holds the advice configuration, which stays null until _setAdvised runs. Every intercept
     * call passes it, and every Advised method casts it to a non-null type, so those methods fail
     * until it is set.
     */
    private var advised: AdvisedSupport? = null
    /**
     * Unlike the repository methods, equals uses EqualsInterceptor and passes the compared object
     * directly with no Method constant. It also passes a fallback bound to both this proxy and
     * that object.
     */
    override fun equals(other: Any?): Boolean {
        return Interceptors.EqualsInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            other,
            CallableRunnableTokenServerAuthenticationRepositorySpringProxy1(this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`, other)
        ) as Boolean
    }

    /**
     * toString takes the same DynamicAdvisedInterceptor path as the repository calls. The
     * difference is that it passes a non-null fallback leading to Any.toString.
     */
    override fun toString(): String {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            toStringMethod,
            emptyArray<Any?>(),
            CallableRunnableTokenServerAuthenticationRepositorySpringProxy2(this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`)
        ) as String
    }

    /**
     * Only the configuration and the fallback are handed over, not the proxy. The result is
     * unboxed through the Int cast, so any other type fails there.
     */
    override fun hashCode(): Int {
        return Interceptors.HashCodeInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            CallableRunnableTokenServerAuthenticationRepositorySpringProxy3(this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`)
        ) as Int
    }

    /**
     * Keeps Object's protected visibility so outside callers cannot reach it, and declares the
     * checked exception for Java callers.
     */
    @Throws(CloneNotSupportedException::class)
    protected fun clone(): Any {
        return Interceptors.DynamicAdvisedInterceptor.intercept(
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised,
            this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`,
            cloneMethod,
            emptyArray<Any?>(),
            CallableRunnableTokenServerAuthenticationRepositorySpringProxy4(this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`)
        ) as Any
    }

    /**
     * The cast is to TargetClassAware, which Advised extends, so any non-null AdvisedSupport
     * passes it.
     */
    override fun getTargetClass(): Class<*>? {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as TargetClassAware).targetClass
    }

    /**
     * This method and the ones after it forward one-to-one to the stored configuration. Changes
     * made through the proxy, such as adding advisors or swapping the target source, therefore
     * alter the same object later intercept calls receive.
     */
    override fun isProxyTargetClass(): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isProxyTargetClass
    }

    /**
     * Insertion by position; validation of the index is left to the configuration.
     */
    override fun addAdvisor(pos: Int, advisor: Advisor) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).addAdvisor(pos, advisor)
    }

    override fun addAdvisor(advisor: Advisor) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).addAdvisor(advisor)
    }

    /**
     * The Kotlin property assignment calls setExposeProxy on the stored configuration.
     */
    override fun setExposeProxy(exposeProxy: Boolean) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isExposeProxy = exposeProxy
    }

    override fun isExposeProxy(): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isExposeProxy
    }

    /**
     * Replaces the target source on the shared configuration itself, not a copy local to this
     * proxy.
     */
    override fun setTargetSource(targetSource: TargetSource) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).targetSource = targetSource
    }

    override fun addAdvice(advice: Advice) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).addAdvice(advice)
    }

    override fun addAdvice(pos: Int, advice: Advice) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).addAdvice(pos, advice)
    }

    override fun getTargetSource(): TargetSource? {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).targetSource
    }

    override fun setPreFiltered(preFiltered: Boolean) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isPreFiltered = preFiltered
    }

    override fun isPreFiltered(): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isPreFiltered
    }

    override fun getProxiedInterfaces(): Array<Class<*>?> {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).proxiedInterfaces
    }

    override fun isInterfaceProxied(intf: Class<*>?): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isInterfaceProxied(intf)
    }

    /**
     * Returns whatever array the configuration hands out; the proxy adds no copying of its own.
     */
    override fun getAdvisors(): Array<Advisor?> {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).advisors
    }

    override fun getAdvisorCount(): Int {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).advisorCount
    }

    override fun removeAdvisor(advisor: Advisor): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).removeAdvisor(advisor)
    }

    /**
     * Removal by index, as opposed to the overload above that removes by identity and reports
     * success.
     */
    override fun removeAdvisor(index: Int) {
        (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).removeAdvisor(index)
    }

    override fun replaceAdvisor(a: Advisor, b: Advisor): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).replaceAdvisor(a, b)
    }

    override fun removeAdvice(advice: Advice): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).removeAdvice(advice)
    }

    override fun toProxyConfigString(): String? {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).toProxyConfigString()
    }

    override fun indexOf(advice: Advice): Int {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).indexOf(advice)
    }

    override fun indexOf(advisor: Advisor): Int {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).indexOf(advisor)
    }

    /**
     * Reports the configuration's state only; the proxy itself makes no frozen check before
     * forwarding any mutation.
     */
    override fun isFrozen(): Boolean {
        return (this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised as Advised).isFrozen
    }

    /**
     * Returns the raw field, so it is null before configuration.
     */
    override fun _getAdvised(): AdvisedSupport? {
        return this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised
    }

    /**
     * Installs the configuration that every other method reads. It may be called again to swap it,
     * and passing null returns the proxy to its unconfigured state.
     */
    override fun _setAdvised(advised: AdvisedSupport?) {
        this@`TokenServerAuthenticationRepository$$SpringProxy$f9f2cb45`.advised = advised
    }

    // Direct calls to the inherited Object methods, bypassing the advice chain
    internal fun equalsAccessor(other: Any?): Boolean {
        // Any's equals compares identity, so this is true only when other is this very proxy
        // instance.
        return super.equals(other)
    }

    internal fun hashCodeAccessor(): Int {
        // The identity hash, which stays consistent with equalsAccessor's identity comparison.
        return super.hashCode()
    }

    /**
     * Any.toString calls hashCode virtually, so this fallback still passes through the overridden
     * hashCode and its interceptor rather than hashCodeAccessor.
     */
    internal fun toStringAccessor(): String {
        return super.toString()
    }

    // Object.clone() refuses to copy instances of classes that are not Cloneable
    @Throws(CloneNotSupportedException::class)
    internal fun cloneAccessor(): Any {
        // The message is the runtime class name, so a subclass would report its own name.
        throw CloneNotSupportedException(javaClass.name)
    }

    /**
     * Each Method is looked up once, when the class is initialized. If any lookup throws
     * NoSuchMethodException, initialization fails and the proxy class cannot be used.
     */
    companion object {
        /**
         * Lookups run against ReactiveCrudRepository rather than
         * TokenServerAuthenticationRepository, so each Method's declaring class is the Spring
         * interface, with erased parameter types such as Iterable.
         */
        private val saveAllIterableMethod: Method = ReactiveCrudRepository::class.java.getMethod("saveAll", Iterable::class.java)
        private val findAllByIdPublisherMethod: Method = ReactiveCrudRepository::class.java.getMethod("findAllById", Publisher::class.java)
        private val countMethod: Method = ReactiveCrudRepository::class.java.getMethod("count")
        /**
         * Object.clone is protected and getMethod finds only public members, which is why
         * getDeclaredMethod is needed here.
         */
        private val cloneMethod: Method = Any::class.java.getDeclaredMethod("clone")
        private val deleteByIdPublisherMethod: Method = ReactiveCrudRepository::class.java.getMethod("deleteById", Publisher::class.java)
        private val findAllMethod: Method = ReactiveCrudRepository::class.java.getMethod("findAll")
        private val findByIdPublisherMethod: Method = ReactiveCrudRepository::class.java.getMethod("findById", Publisher::class.java)
        private val deleteAllPublisherMethod: Method =
            ReactiveCrudRepository::class.java.getMethod("deleteAll", Publisher::class.java)
        /**
         * toString is public on Object, so getMethod finds it.
         */
        private val toStringMethod: Method = Any::class.java.getMethod("toString")
        /**
         * Any::class.java is java.lang.Object, the erasure of the ID parameter, so this picks
         * existsById(Object) over existsById(Publisher).
         */
        private val existsByIdMethod: Method = ReactiveCrudRepository::class.java.getMethod("existsById", Any::class.java)
        /**
         * save(S) erases to save(Object), which is the only signature getMethod can match.
         */
        private val saveMethod: Method = ReactiveCrudRepository::class.java.getMethod("save", Any::class.java)
        private val saveAllPublisherMethod: Method = ReactiveCrudRepository::class.java.getMethod("saveAll", Publisher::class.java)
        private val findAllByIdIterableMethod: Method =
            ReactiveCrudRepository::class.java.getMethod("findAllById", Iterable::class.java)
        private val deleteMethod: Method = ReactiveCrudRepository::class.java.getMethod("delete", Any::class.java)
        private val deleteByIdMethod: Method = ReactiveCrudRepository::class.java.getMethod("deleteById", Any::class.java)
        private val deleteAllByIdMethod: Method =
            ReactiveCrudRepository::class.java.getMethod("deleteAllById", Iterable::class.java)
        private val existsByIdPublisherMethod: Method =
            ReactiveCrudRepository::class.java.getMethod("existsById", Publisher::class.java)
        /**
         * Passing no parameter types selects the zero-argument deleteAll out of its three
         * overloads.
         */
        private val deleteAllMethod: Method = ReactiveCrudRepository::class.java.getMethod("deleteAll")
        private val deleteAllIterableMethod: Method =
            ReactiveCrudRepository::class.java.getMethod("deleteAll", Iterable::class.java)
        /**
         * This constant is distinct from findByIdPublisherMethod only through the parameter type,
         * Object versus Publisher.
         */
        private val findByIdMethod: Method = ReactiveCrudRepository::class.java.getMethod("findById", Any::class.java)
    }
}
