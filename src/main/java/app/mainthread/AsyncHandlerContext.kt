package app.mainthread

import android.os.Handler
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/** The coroutine dispatcher of a Handler, as kotlinx-coroutines-android makes it. */
typealias AsyncHandlerContext = HandlerDispatcher

fun AsyncHandlerContext(handler: Handler): AsyncHandlerContext = handler.asCoroutineDispatcher()
