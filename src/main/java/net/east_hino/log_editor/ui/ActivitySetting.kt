/*
 * Hosts the settings screen. The activity places a preference fragment that inflates the
 * preference XML and wires its three entries: permission and notification go to
 * SettingClickListener with kinds 0 and 1, and about opens the about dialog. The permission
 * launcher is a field, so it is registered while the fragment is being constructed, as the
 * activity result APIs require.
 */
package net.east_hino.log_editor.ui

import android.Manifest
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.update.AboutDialogFragment
import app.update.SettingClickListener
import net.east_hino.log_editor.R

class ActivitySetting : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On recreation the fragment manager restores the existing fragment, so adding another here
    // would stack a duplicate.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .replace(android.R.id.content, SettingsFragment())
        .commit()
    }
  }

  class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Set in onCreatePreferences; reading it before then throws because it is lateinit.
     */
    lateinit var mActivity: FragmentActivity
    // 権限リクエストの結果は SettingClickListener が受け取る
    val mRegisterRequestPermission = registerForActivityResult(
      ActivityResultContracts.RequestMultiplePermissions(), SettingClickListener(this, 0))

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      mActivity = requireActivity()
      setPreferencesFromResource(R.xml.preferences, rootKey)
      findPreference<Preference>("permission")?.onPreferenceClickListener =
        SettingClickListener(this, 0)
      findPreference<Preference>("notification")?.onPreferenceClickListener =
        SettingClickListener(this, 1)
      findPreference<Preference>("about")?.setOnPreferenceClickListener {
        AboutDialogFragment().show(parentFragmentManager, "DIALOG_ABOUT")
        true
      }
    }

    companion object {
      // API 33 以上では SettingClickListener が通知の権限を加えたものに置き換える
      val permissions = arrayOf(
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG)
    }
  }
}
