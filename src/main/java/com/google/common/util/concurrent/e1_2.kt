package com.google.common.util.concurrent

/** The local future of a sequenced task: Guava's [SettableFuture]. */
typealias e1_2<V> = SettableFuture<V>

/** A sequenced task's run state. */
typealias i0_2 = java.util.concurrent.atomic.AtomicReference<h0_2>

enum class h0_2 { NOT_RUN, CANCELLED }
