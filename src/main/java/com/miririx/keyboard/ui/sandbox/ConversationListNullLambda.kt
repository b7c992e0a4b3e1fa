/*
 * Function that ignores its argument and always returns null.
 */
package com.miririx.keyboard.ui.sandbox

import kotlin.jvm.internal.Lambda

object ConversationListNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
