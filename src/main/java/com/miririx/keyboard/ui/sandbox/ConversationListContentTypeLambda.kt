/*
 * Maps an index to the content type computed for that list item.
 */
package com.miririx.keyboard.ui.sandbox

import kotlin.jvm.internal.Lambda

class ConversationListContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
