package app.util

import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ShowErrorCoroutine(private val activity: FragmentActivity, private val ex: Exception) {
  /** Shows the exception's message in a dialog with an OK button. */
  suspend fun invokeSuspend() {
    // Builds a dialog, so it must run on the main thread; a null message leaves only the OK
    // button.
    MaterialAlertDialogBuilder(activity)
      .setMessage(ex.message)
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }
}
