/*
 * Takes any argument, ignores it and always returns null.
 */
package com.miririx.keyboard.ui.sandbox

import kotlin.jvm.internal.Lambda

object SandboxReplyNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
