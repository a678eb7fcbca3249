/*
 * Passes the downloaded APK to the package installer once the user accepts, sharing it by content
 * URI rather than by file path.
 */
package app.update

import android.content.DialogInterface
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class UpdateInstallListener(private val fragment: AboutDialogFragment, private val file: File) :
  DialogInterface.OnClickListener {

  // 「はい」: ダウンロードしたAPKをインストーラーに渡す
  override fun onClick(dialog: DialogInterface, which: Int) {
    val activity = fragment.mActivity
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      // Without this read grant the installer cannot open the content URI.
      flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    })
  }
}
