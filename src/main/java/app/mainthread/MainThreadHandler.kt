/*
 * Builds a main-thread coroutine dispatcher from an asynchronous Handler created by reflection.
 * The handler field stays null if any step of that construction throws.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
  private val handler: HandlerDispatcher? = runCatching {
    asHandler(Looper.getMainLooper()).asCoroutineDispatcher()
  }.getOrNull()

  /** Creates an asynchronous Handler for the given looper via reflection. */
  @JvmStatic
  fun asHandler(looper: Looper): Handler {
    @Suppress("DiscouragedPrivateApi")
    val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
    // createAsync is static, so the receiver passed to invoke is null.
    return method(null, looper) as Handler
  }

  @Volatile
  private var choreographer: Choreographer? = null
}
