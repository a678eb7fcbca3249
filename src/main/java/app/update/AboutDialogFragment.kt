package app.update

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.util.ShowErrorCoroutine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.east_hino.log_editor.R
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException

class AboutDialogFragment : DialogFragment() {
  // ダイアログ表示
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Must run before checkForUpdate, which reads this lateinit field.
    this.mActivity = requireActivity()
    val inflater = mActivity.getSystemService(
      Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // nullを親ビューとして渡している場合の警告を抑制する
    @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_about,
      mActivity.findViewById<ViewGroup>(R.id.dialog_root))
    val appNameAppend = getString(R.string.app_name_sub)
    // A blank sub-name shows the app name alone; otherwise the sub-name is appended in
    // parentheses.
    if (appNameAppend.isBlank()) {
      view.findViewById<TextView>(R.id.TV_NAME).setText(getString(R.string.app_name))
    } else {
      view.findViewById<TextView>(R.id.TV_NAME).setText(
        StringBuilder(getString(R.string.app_name)).append(" (").append(appNameAppend).append(")"))
    }
    // コピーライト
    view.findViewById<TextView>(R.id.TV_COPYRIGHT).setText(java.lang.String.format(
      getString(R.string.app_copyright),
      Calendar.getInstance().get(Calendar.YEAR)))
    // Version and description are optional: any failure in this block is logged and the dialog is
    // still built, keeping whatever fields were set before the failure.
    try {
      val packageManager = mActivity.getPackageManager()
      val packageName = mActivity.getPackageName()
      val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      view.findViewById<TextView>(R.id.TV_VER).setText(
        StringBuilder("Ver ").append(packageInfo.versionName))
      val lang = Locale.getDefault().getLanguage()
      // Only a Japanese default locale picks description.txt; every other language gets
      // description-en.txt.
      val fileName =
        if (lang == Locale.JAPANESE.getLanguage()) "description.txt" else "description-en.txt"
      // assetsからファイルを開く
      requireContext().getAssets().open(fileName).use { stream ->
        BufferedReader(InputStreamReader(stream)).use { reader ->
          var str: String? = ""
          val sb = StringBuilder()
          while (reader.readLine()
              .also { str = it } != null
          ) {
            // Each line gets a trailing newline, so the last one is trimmed below; an empty asset
            // leaves sb empty, deleteCharAt(-1) throws, and the catch leaves the description
            // unset.
            sb.append(str).append("\n")
          }
          // 最後の改行を削除
          sb.deleteCharAt(sb.length - 1)

          // TextViewに表示
          view.findViewById<TextView>(R.id.TV_DESCRIPTION).setText(
            sb.toString())
        }
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }

    // Clicks on the icon and on the update link both go to AboutClickListener, told apart by the
    // second argument, 0 or 1.
    view.findViewById<ImageButton>(R.id.IB_ICON).setOnClickListener(
      AboutClickListener(this, 0))
    view.findViewById<TextView>(R.id.TV_UPDATE_CHECK).apply {
      this.paint.isUnderlineText = true
      this.setOnClickListener(AboutClickListener(this@AboutDialogFragment, 1))
    }
    return MaterialAlertDialogBuilder(mActivity).apply {
      this.setView(view)
    }.create()
  }

  /**
   * Requires onCreateDialog to have set mActivity. The task's pair is read as an optional file,
   * which is offered for installation, and a message string that, when non-blank, replaces the
   * dialog with a toast.
   */
  suspend fun checkForUpdate() {
    val fmanager = parentFragmentManager

    // しばらくお待ちください
    val message = getString(R.string.msg_progress_update_check)
    val fragment = ProgressDialogFragment().apply {
      this.arguments = Bundle().apply {
        this.putString("message", message)
        this.putBoolean("cancelable", true)
      }
    }
    fmanager
      .beginTransaction()
      .add(fragment, ProgressDialogFragment.TAG)
      .commitAllowingStateLoss()
    try {
      // Runs the add now so the progress dialog is attached before the check starts; a failure
      // here does not stop the check.
      fmanager.executePendingTransactions()
    } catch (ex: Exception) {
      // 失敗しても続行する
    }

    val result: Pair<File?, String?>? = try {
      // 更新を確認する
      withContext(Dispatchers.IO) {
        UpdateCheckTask(this@AboutDialogFragment).invokeSuspend()
      }
    } catch (ex: Exception) {
      // Cancellation is not reported; like other failures it yields null, so nothing is shown
      // after the progress dialog goes away.
      if (ex !is CancellationException) {
        val activity = mActivity
        try {
          ex.printStackTrace()
          val msg = ex.message
          if (msg != null && !msg.isBlank()) {
            // エラーを通知する
            GlobalScope.launch(Dispatchers.Main) {
              ShowErrorCoroutine(activity, ex).invokeSuspend()
            }
          }
        } catch (ex2: Exception) {
          // 握り潰す
        }
      }
      null
    }

    // しばらくお待ちくださいを削除する
    val progress = parentFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) as? DialogFragment
    // If either the fragment or its dialog is missing, the dismissal is simply skipped.
    progress?.dialog?.let { progress.onDismiss(it) }

    result?.let {
      val file = it.first
      val versionString = it.second

      // 成功のときは更新ボタンを表示させる / 失敗のときはメッセージを表示
      if (versionString == null || versionString.isBlank()) {
        // 更新通知ダイアログを表示する
        val builder = MaterialAlertDialogBuilder(mActivity)
        // With no file and no message, the installed version is current; a file prompts the user
        // to install it through UpdateInstallListener.
        if (file == null) {
          builder.setMessage(R.string.msg_latest_version)
          builder.setPositiveButton(android.R.string.ok, null)
        } else {
          builder.setMessage(R.string.msg_update_apk)
          builder.setNegativeButton(R.string.str_no, null)

          val listener = UpdateInstallListener(this, file)

          builder.setPositiveButton(R.string.str_yes, listener)
        }

        // ダイアログを表示
        builder.create().show()
      } else {
        Toast.makeText(mActivity, versionString, Toast.LENGTH_SHORT).show()
      }
    }
  }

  lateinit var mActivity: FragmentActivity
}
