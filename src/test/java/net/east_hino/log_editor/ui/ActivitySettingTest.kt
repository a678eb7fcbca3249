/*
 * Drives the settings screen under Robolectric. Each test gets a fresh ActivitySetting and its
 * single SettingsFragment, and tap clicks a preference, then idles the main looper so posted work
 * runs. The tests cover the list size, the permission flow that ends at the app details page, and
 * a notification tap that creates the service channel only when it is missing before opening its
 * settings.
 */
package net.east_hino.log_editor.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.preference.Preference
import net.east_hino.log_editor.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitySettingTest {
  private val activity = Robolectric.setupActivity(ActivitySetting::class.java)
  private val fragment = activity.supportFragmentManager.fragments
    .filterIsInstance<ActivitySetting.SettingsFragment>().single()
  private val shadow = shadowOf(activity)

  private fun tap(key: String) {
    fragment.findPreference<Preference>(key)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun startShowsThreePreferences() {
    // Both the adapter count and the laid-out child count are checked, so all three rows must be
    // bound and on screen.
    assertEquals(3, fragment.listView.adapter!!.itemCount)
    assertEquals(3, fragment.listView.childCount)
  }

  @Test
  fun permissionsAreRequestedThenAppDetailsOpen() {
    val all = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
      Manifest.permission.POST_NOTIFICATIONS)
    tap("permission")
    val request = shadow.lastRequestedPermission
    // Expecting POST_NOTIFICATIONS ties this test to an SDK level where it is added to the call
    // log pair.
    assertArrayEquals(all, request.requestedPermissions)
    // Requesting alone must not open the app details.
    assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)

    // A denial whose rationale is not to be shown opens the app details.
    activity.onRequestPermissionsResult(request.requestCode, all, intArrayOf(
      PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
      PackageManager.PERMISSION_GRANTED))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)

    // With everything granted, the second tap is expected to open this package's app details page.
    shadowOf(activity.application).grantPermissions(*all)
    tap("permission")
    val intent = shadow.nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:net.east_hino.log_editor", intent.dataString)
  }

  @Test
  fun notificationSettingsCreateTheChannelOnce() {
    val id = "net.east_hino.log_editor.ServiceLogEditor"
    val manager = activity.getSystemService(NotificationManager::class.java)
    tap("notification")
    assertEquals(activity.getString(R.string.channel_name_service_log_editor),
      manager.getNotificationChannel(id).name)
    val intent = shadow.nextStartedActivity
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
    assertEquals(id, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))

    // Creating a channel with an existing id updates its name, so the name stays renamed only if
    // the second tap does not create the channel again.
    manager.createNotificationChannel(
      NotificationChannel(id, "renamed", NotificationManager.IMPORTANCE_HIGH))
    tap("notification")
    assertEquals("renamed", manager.getNotificationChannel(id).name)
  }
}
