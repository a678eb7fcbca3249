/*
 * Routes taps from the about dialog by kind: 0 opens the update web page, and any other value
 * starts an update check whose job can be cancelled through a fragment result.
 */
package app.update

import android.content.Intent
import android.net.Uri
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.east_hino.log_editor.R

class AboutClickListener(private val fragment: AboutDialogFragment, private val kind: Int) :
  View.OnClickListener {

  override fun onClick(v: View) {
    when (kind) {
      0 -> {
        // アプリのWebページを開く
        try {
          fragment.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.url_update))))
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }

      else -> {
        // 更新を確認する
        val job = GlobalScope.launch(Dispatchers.Main) {
          UpdateCheckCoroutine(fragment).invokeSuspend()
        }
        // 「しばらくお待ちください」がキャンセルされたら確認を止める
        fragment.parentFragmentManager.setFragmentResultListener(
          ProgressDialogFragment.TAG, fragment) { _, _ -> job.cancel() }
      }
    }
  }
}
