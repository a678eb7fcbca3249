/*
 * Exercises the about dialog and its update check under Robolectric. The update site is a local
 * HTTP server on the port taken from url_update. Each test opens the about dialog by clicking the
 * about preference and drives the main looper by hand. The check finishes asynchronously, so
 * checkForUpdate polls until the progress fragment is gone. The server is stopped after each test
 * so the next one can bind the same port.
 */
package app.update

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.sun.net.httpserver.HttpServer
import net.east_hino.log_editor.R
import net.east_hino.log_editor.ui.ActivitySetting
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AboutDialogFragmentTest {
  /**
   * JUnit makes a new instance of the class for each test method, so each test gets a fresh
   * activity.
   */
  private val activity = Robolectric.setupActivity(ActivitySetting::class.java)
  private var server: HttpServer? = null

  @After
  fun stop() {
    // A delay of 0 frees the port at once for the next test.
    server?.stop(0)
  }

  // Serves the update site on url_update's port; a file not in the map answers 404.
  private fun serve(files: Map<String, ByteArray>, latch: CountDownLatch? = null) {
    // The port comes from url_update so the app's requests reach this server; binding fails if
    // another process already holds it.
    val port = URL(activity.getString(R.string.url_update)).port
    server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
      createContext("/") { exchange ->
        latch?.await()
        // Drops the leading slash of the request path, so a request for /version.txt looks up the
        // key version.txt.
        val body = files[exchange.requestURI.path.substring(1)]
        // A length of -1 means no body, which the 404 case needs; 200 sends exactly the bytes
        // given.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
      }
      start()
    }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun openAbout(): Dialog {
    activity.supportFragmentManager.fragments.filterIsInstance<ActivitySetting.SettingsFragment>()
      .single().findPreference<Preference>("about")!!.performClick()
    // Runs the posted fragment work so the dialog is shown before the latest dialog is read.
    idle()
    return ShadowDialog.getLatestDialog()
  }

  private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

  // Taps "Check for updates", idles until the progress dialog is gone and gives the latest dialog.
  private fun checkForUpdate(): Dialog {
    openAbout().findViewById<View>(R.id.TV_UPDATE_CHECK).performClick()
    // Polls up to 250 times with 20 ms sleeps, about five seconds in all, because the check
    // completes outside the looper; idling each round lets its main-thread result run.
    for (i in 0 until 250) {
      idle()
      if (activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) == null) break
      Thread.sleep(20)
    }
    return ShadowDialog.getLatestDialog()
  }

  @Test
  fun aboutShowsNameCopyrightVersionAndDescription() {
    val dialog = openAbout()
    assertEquals(activity.getString(R.string.app_name), text(dialog, R.id.TV_NAME))
    assertTrue(text(dialog, R.id.TV_COPYRIGHT).endsWith(
      " ${Calendar.getInstance().get(Calendar.YEAR)}"))
    assertEquals("Ver 1.0", text(dialog, R.id.TV_VER))
    assertEquals(activity.assets.open("description-en.txt").reader().readText().trimEnd(),
      text(dialog, R.id.TV_DESCRIPTION))

    dialog.dismiss()
    // With the default locale switched, the reopened dialog is expected to show description.txt
    // instead of description-en.txt.
    Locale.setDefault(Locale.JAPANESE)
    assertEquals(activity.assets.open("description.txt").reader().readText().trimEnd(),
      text(openAbout(), R.id.TV_DESCRIPTION))
  }

  @Test
  fun iconOpensTheWebPage() {
    openAbout().findViewById<View>(R.id.IB_ICON).performClick()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(activity.getString(R.string.url_update), intent.dataString)
  }

  @Test
  fun latestVersion() {
    // After trimming, 1 is not above the installed code, so nothing is downloaded and the
    // latest-version message shows.
    serve(mapOf("version.txt" to "1\n".toByteArray()))
    val result = checkForUpdate() as AlertDialog
    assertEquals(activity.getString(R.string.msg_latest_version),
      text(result, android.R.id.message))
  }

  @Test
  fun newerVersionIsDownloadedAndHandedToTheInstaller() {
    val apk = byteArrayOf(1, 2, 3)
    // 2 is above the installed code, so app.apk is fetched into the cache folder and the install
    // prompt follows.
    serve(mapOf("version.txt" to "2".toByteArray(), "app.apk" to apk))
    val result = checkForUpdate() as AlertDialog
    assertEquals(activity.getString(R.string.msg_update_apk), text(result, android.R.id.message))
    assertArrayEquals(apk, File(activity.cacheDir, "app.apk").readBytes())

    result.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The authority is the package name plus .fileprovider, as built in UpdateInstallListener.
    assertEquals("content://net.east_hino.log_editor.fileprovider/cache/app.apk", intent.dataString)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
  }

  @Test
  fun notFoundShowsTheStatus() {
    serve(emptyMap())
    checkForUpdate()
    // An empty map makes version.txt answer 404, and the status text reaches the user as a toast.
    assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun siteNotRunningShowsTheError() {
    // No server is started, so the connection is refused and the exception message appears in an
    // alert.
    val result = checkForUpdate() as AlertDialog
    assertTrue(text(result, android.R.id.message).contains("Connection refused"))
  }

  @Test
  fun backOnTheProgressDialogCancelsTheCheck() {
    // The latch holds back the server's reply until after the cancel, so the check is still in
    // flight when the dialog is cancelled.
    val latch = CountDownLatch(1)
    serve(mapOf("version.txt" to "1".toByteArray()), latch)
    openAbout().findViewById<View>(R.id.TV_UPDATE_CHECK).performClick()
    idle()
    val progress = ShadowDialog.getLatestDialog()
    assertEquals(activity.getString(R.string.msg_progress_update_check),
      text(progress, R.id.tv_message))
    // AboutClickListener cancels the job when a result arrives under ProgressDialogFragment.TAG;
    // the test expects cancelling this dialog to deliver it.
    progress.cancel()
    idle()
    latch.countDown()
    // Gives the released server time to reply; a check that had not been cancelled would then show
    // a new dialog, which the next assertion rules out.
    Thread.sleep(500)
    idle()
    assertTrue(ShadowDialog.getLatestDialog() === progress)
    assertNull(activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG))
  }
}
