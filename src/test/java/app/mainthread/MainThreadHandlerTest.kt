/*
 * Checks under Robolectric that MainThreadHandler.asHandler on the main looper gives a handler
 * whose sent messages are asynchronous, and that MainThreadHandler holds a non-null private field
 * named handler, read by reflection.
 */
package app.mainthread

import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
  @Test
  fun asyncHandlerAndDispatcher() {
    val handler = MainThreadHandler.asHandler(Looper.getMainLooper())
    val message = handler.obtainMessage()
    handler.sendMessage(message)
    assertTrue(message.isAsynchronous)
    val dispatcher = MainThreadHandler::class.java.getDeclaredField("handler")
      .apply { isAccessible = true }.get(MainThreadHandler)
    assertNotNull(dispatcher)
  }
}
