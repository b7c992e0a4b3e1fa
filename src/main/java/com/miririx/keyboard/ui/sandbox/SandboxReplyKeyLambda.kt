/*
 * Looks up the item at an index and returns its computed key.
 */
package com.miririx.keyboard.ui.sandbox

import kotlin.jvm.internal.Lambda

class SandboxReplyKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
