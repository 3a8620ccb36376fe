// Stand-in for the obfuscated library class ca.e_2: a single value computed when asked for, handed
// on to RxJava 3's Single.
package ca

import io.reactivex.rxjava3.core.Single

class e_2<out T : Any> private constructor(private val single: Single<out T>) {
    fun <R : Any> i(mapper: (T) -> R): e_2<R> = e_2(single.map { mapper(it) })

    fun <R : Any> f(mapper: (T) -> e_2<R>): e_2<R> = e_2(single.flatMap { mapper(it).single })

    fun e(action: (T) -> Unit): e_2<T> = e_2(single.doOnSuccess { action(it) })

    fun get(): T = single.blockingGet()

    companion object {
        fun <T : Any> h(value: T): e_2<T> = e_2(Single.just(value))

        fun <T : Any> d(supplier: () -> e_2<T>): e_2<T> = e_2(Single.defer { supplier().single })
    }
}
