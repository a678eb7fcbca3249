/*
 * Delegates to the fragment's update check and suspends until it returns.
 */
package app.update

class UpdateCheckCoroutineFallback(private val fragment: AboutDialogFragment) {
  suspend fun invokeSuspend() {
    fragment.checkForUpdate()
  }
}
