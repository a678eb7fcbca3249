/*
 * Handles two settings-screen actions selected by kind, plus the result of a permission request.
 * Kind 0 checks a permission set and either requests it through the owner's launcher or, when all
 * are granted, opens the app details screen. Any other kind makes sure a quiet notification
 * channel exists and opens its settings page. onActivityResult reacts to the first denied
 * permission by opening the app details screen when the system will no longer show the request
 * dialog.
 */
package app.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import net.east_hino.log_editor.R
import net.east_hino.log_editor.ui.ActivitySetting

class SettingClickListener(val owner: ActivitySetting.SettingsFragment, val kind: Int) :
  ActivityResultCallback<Map<String, Boolean>>, Preference.OnPreferenceClickListener {

  // 権限リクエスト結果
  override fun onActivityResult(result: Map<String, Boolean>) {
    // Stops at the first denial; for example, with {A=true, B=false, C=false} only B is handled.
    // Without a rationale the denial is treated as final, so the settings screen is the only way
    // left.
    for (k in result.keys) {
      val isSucc = (result[k] as Boolean)
      if (!isSucc) {
        // 許可されていない
        if (!owner.shouldShowRequestPermissionRationale(k)) {
          // ダイアログで再度「権限を許可」ボタンが出てこない場合、端末設定画面を開く
          openAppDetails(owner.mActivity)
        }
        break
      }
    }
  }

  // ボタンタップ
  override fun onPreferenceClick(p: Preference): Boolean {
    when (kind) {
      0 -> {
        var allGranted = false
        var permissions = ActivitySetting.SettingsFragment.permissions

        // パーミッションをリクエスト
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          permissions = arrayOf(
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.WRITE_CALL_LOG,
            android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // 全ての権限が許可済みか判定する
        val context = owner.mActivity
        allGranted = permissions.all {
          context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        // With nothing left to request, the app details screen is shown instead.
        if (allGranted) {
          // アプリを設定する画面を開く
          openAppDetails(owner.mActivity)
        } else {
          owner.mRegisterRequestPermission.launch(permissions)
        }
      }

      else -> {
        val activity = owner.mActivity
        try {
          val platformNotificationManager = activity.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager
          val platformNotificationChannel =
            platformNotificationManager.getNotificationChannel(
              "net.east_hino.log_editor.ServiceLogEditor")
          // The channel is created only when absent, so settings on an existing channel are left
          // unchanged.
          if (platformNotificationChannel == null) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel("net.east_hino.log_editor.ServiceLogEditor",
              activity.getString(R.string.channel_name_service_log_editor),
              importance)
            /** このチャンネルで通知される全ての通知に適用される音を設定します。 */
            channel.setSound(null, null)
            /** このチャンネルで通知されるバイブレーションの扱いを設定します。この関数を trueで呼び出すと、 バイブレーションを許可します。 */
            channel.enableVibration(false)
            /** 通知ライトを有効にするかどうかを設定します。本機能をサポートする機器で有効になります。 */
            channel.enableLights(false)
            /** このチャンネルが起動パッドのバッジ表示に対応するかどうかを設定します。 この設定値は、ランチャーアプリの設定パネルで変更できます。 */
            channel.setShowBadge(false)
            // Hides this channel's notifications on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
            platformNotificationManager.createNotificationChannel(channel)
          }

          // 指定したチャネルの詳細画面表示
          val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            // NEW_TASK together with CLEAR_TASK starts the settings screen in a fresh task.
            flags =
              Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(Settings.EXTRA_CHANNEL_ID, "net.east_hino.log_editor.ServiceLogEditor")
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
          }
          activity.startActivity(intent)
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    }
    // Reports the click as handled for every kind.
    return true
  }
  //---------------------------------------------------------------------------
  private fun openAppDetails(activity: FragmentActivity) {
    try {
      // The package: URI selects this app's details page; a failure to start it is only logged.
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${activity.packageName}")).apply {
        flags =
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      }
      activity.startActivity(intent)
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }
  //---------------------------------------------------------------------------
}
