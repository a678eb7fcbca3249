/*
 * Shows a message-only progress dialog configured by the fragment arguments "message" and
 * "cancelable". A user cancel is reported to the parent fragment manager as a fragment result
 * keyed by the fragment's tag.
 */
package app.update

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.east_hino.log_editor.R

class ProgressDialogFragment : DialogFragment() {
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val activity = this.requireActivity()
    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view =
      inflater.inflate(R.layout.dialog_progress, activity.findViewById<ViewGroup>(R.id.dialog_root))
    // Arguments are required; a missing message shows as empty text, and cancelable defaults to
    // false.
    val bundle = this.requireArguments()
    val message: String = bundle.getString("message", "")
    view.findViewById<TextView>(R.id.tv_message).setText(message)
    val builder = MaterialAlertDialogBuilder(activity)
    builder.setView(view)
    val dialog = builder.create()
    val cancelable = bundle.getBoolean("cancelable", false)
    dialog.setCancelable(cancelable)
    // Even when cancelable, only the back button cancels; touching outside never does.
    dialog.setCanceledOnTouchOutside(false)
    return dialog
  }
  //---------------------------------------------------------------------------
  override fun onCancel(dialog: DialogInterface) {
    // キャンセルされたことをタグをキーにした結果で通知する
    this.tag?.let { requestKey ->
      this.parentFragmentManager.setFragmentResult(requestKey, Bundle())
    }
  }

  companion object {
    /**
     * Serves as the transaction tag and therefore also as the cancel result key.
     */
    const val TAG: String = "DIALOG_PROGRESS"
  }
}
