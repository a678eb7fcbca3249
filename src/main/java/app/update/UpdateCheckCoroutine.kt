/*
 * Suspends until the wrapped fragment's update check finishes.
 */
package app.update

class UpdateCheckCoroutine(private val fragment: AboutDialogFragment) {
  suspend fun invokeSuspend() {
    // 更新を確認する
    fragment.checkForUpdate()
  }
}
