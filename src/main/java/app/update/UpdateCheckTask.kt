package app.update

import androidx.core.content.pm.PackageInfoCompat
import net.east_hino.log_editor.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class UpdateCheckTask(private val fragment: AboutDialogFragment) {
  /**
   * Reads the newest versionCode from the update site's version.txt and, when it is above the
   * installed one, downloads app.apk into the cache folder. An answer other than 200 OK gives its
   * status as the second value; other failures throw.
   */
  suspend fun invokeSuspend(): Pair<File?, String?> {
    val activity = fragment.mActivity
    val site = activity.getString(R.string.url_update)
    val version = connect(site + "version.txt")
    // Any status but 200 ends the check here and returns that status as the second value.
    if (version.responseCode != HttpURLConnection.HTTP_OK) return status(version)
    // Trimmed so "1\n" reads as 1; text that is not a whole number throws NumberFormatException.
    val latest = version.inputStream.bufferedReader().use { it.readText().trim().toLong() }
    val installed = PackageInfoCompat.getLongVersionCode(
      activity.packageManager.getPackageInfo(activity.packageName, 0))
    // An equal code counts as up to date: site 2 and installed 1 downloads, site 1 and installed 1
    // stops.
    if (latest <= installed) return Pair(null, null)

    val apk = connect(site + "app.apk")
    if (apk.responseCode != HttpURLConnection.HTTP_OK) return status(apk)
    // A fixed name, so each download overwrites the previous APK.
    val file = File(activity.cacheDir, "app.apk")
    apk.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    return Pair(file, null)
  }

  private fun connect(url: String) = URL(url).openConnection() as HttpURLConnection

  private fun status(connection: HttpURLConnection): Pair<File?, String?> =
    Pair(null, "${connection.responseCode} ${connection.responseMessage}")
}
