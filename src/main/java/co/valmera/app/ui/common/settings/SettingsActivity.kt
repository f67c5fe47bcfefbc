/*
 * Runs the settings screen: it shows preference switches, links (privacy, terms, store, share),
 * tutor user management, sign-out and, in APK builds, an in-app update flow. onCreate injects and
 * attaches the presenter, then either logs out at once (logout extra) or asks the presenter to
 * load settings. The views are bound only when the onSettingsLoaded callback arrives. The update
 * path runs from the check-update tap to initDrawer, then from onUpdateRequested to the storage
 * permission, the unknown-sources dialog and the result launcher, and ends in
 * ApkUpdateHelper.startApkUpdate. The presenter is attached in onCreate and detached in onDestroy.
 */
package co.valmera.app.ui.common.settings

import analytics.EventTracker
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import bindings.ActivitySettingsBinding
import callbacks.SignOutListener
import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import common.AppUtils
import config.AppConfig
import config.BuildInfoAccess
import dialogs.NotificationDialog
import dialogs.SignOutDialogFragment
import drawer.DrawerBaseActivity
import helpers.DrawerActionListener
import helpers.DrawerHelper
import javax.inject.Inject
import presenters.SettingsPresenter
import presenters.SettingsView
import updater.ApkUpdateHelper
import utils.Constants
import utils.DeeplinkHelper
import utils.PermissionUseCase
import utils.SafeClickListener
import utils.UrlLauncher

/**
 * Acts as the SettingsView the presenter calls back into and as the DrawerActionListener handed to
 * the update drawer helpers.
 */
class SettingsActivity : BaseActivity(), SettingsView,
        DrawerActionListener {

    private lateinit var binding: ActivitySettingsBinding

    @Inject
    lateinit var presenter: SettingsPresenter<SettingsView>

    private lateinit var signOutDialog: SignOutDialogFragment
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. It fires after the unknown-sources settings screen returns; only
     * RESULT_OK starts the install, and the version and URL come from the data manager, not from
     * the OrganizationDetails passed to showUnknownSourcesDialog.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            ApkUpdateHelper.startApkUpdate(
                presenter.getDataManager().getLatestApkVersion(),
                presenter.getDataManager().getApkUrl(),
                drawerHelper,
                this, this
            )
        }
    }
    /**
     * Set only by initDrawer, so it stays null unless the user tapped check-update and a newer APK
     * was found; startApkUpdate can receive null here.
     */
    private var drawerHelper: DrawerHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initPresenter()
        // Only the presence of the extra matters, not its value. The early return skips
        // loadSettings, so bindSettingsState never runs and no toolbar or listeners are set up on
        // this path.
        if (intent.hasExtra("PARAM_LOG_OUT")) {
            binding.llLoggingOut.visibility = View.VISIBLE
            presenter.logout()
            return
        } else {
            binding.llLoggingOut.visibility = View.GONE
        }
        // Guests get a login button that opens the login deeplink instead of the sign-out row.
        if (presenter.isGuestUser()) {
            binding.btnLogin.visibility = View.VISIBLE
            binding.llSignOut.visibility = View.GONE
            binding.btnLogin.setOnClickListener {
                val model = DeeplinkModel()
                model.screen = "UTIL_LOGIN_REGISTRATION"
                model.paramOne = "level_0"
                DeeplinkHelper.openDeeplink(this, model, Constants.UserType.GUEST.value)
            }
        } else {
            binding.btnLogin.visibility = View.GONE
            binding.llSignOut.visibility = View.VISIBLE
        }
        // Views stay unbound until the presenter answers through onSettingsLoaded.
        presenter.loadSettings(true)
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the presenter stops calling back into a view being
        // torn down.
        presenter.onDetach()
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Injection must come before onAttach, and both must run before the logout check in onCreate,
     * which already uses the presenter.
     */
    private fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Called from onSettingsLoaded, so each load rebuilds the action bar and sign-out dialog and
     * rebinds every listener. Initial checked states are assigned before their change listeners
     * are attached, so seeding the switches does not call the presenter setters.
     */
    private fun bindSettingsState() {
        setupActionBar()
        setupSignOutDialog()
        binding.switchNotifications.isChecked = presenter.isNotificationsEnabled()
        binding.switchAutoPlayState.isChecked = presenter.getAutoPlayState()
        binding.switchAutoPlay.isChecked = presenter.getAutoPlayFlag() == Constants.FlagState.YES.value
        binding.switchPip.isChecked = presenter.isPipEnabled()
        binding.tvCustomGrading.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black, 0)
        binding.switchNotifications.setOnCheckedChangeListener { _, isChecked -> presenter.setNotificationsEnabled(isChecked) }
        binding.switchAutoPlayState.setOnCheckedChangeListener { _, isChecked -> presenter.setAutoPlayState(isChecked) }
        binding.switchAutoPlay.setOnCheckedChangeListener { _, isChecked ->
            presenter.enableAutoPlay(
                isChecked
            )
        }
        binding.switchPip.setOnCheckedChangeListener { _, isChecked -> presenter.setPipEnabled(isChecked) }
        binding.tvVersion.text = String.format(getString(R.string.version_name), AppConfig.getVersionName())
        // An INVALID autoplay flag hides the switch; any other value shows it, and it is checked
        // only for YES.
        if (presenter.getAutoPlayFlag() == Constants.FlagState.INVALID.value) {
            binding.switchAutoPlay.visibility = View.GONE
        } else {
            binding.switchAutoPlay.visibility = View.VISIBLE
        }
        // Custom grading is offered only to logged-in tutors whose grading flag is NO.
        if (presenter.isLoggedIn() && presenter.isTutor() && presenter.getCustomGradingFlag() == Constants.FlagState.NO.value) {
            binding.tvCustomGrading.visibility = View.VISIBLE
        } else {
            binding.tvCustomGrading.visibility = View.GONE
        }
        // Below API 26 sound and vibration are toggled here; from API 26 the system channel settings are used
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            binding.llNotificationSettings.visibility = View.GONE
            binding.switchSound.visibility = View.VISIBLE
            binding.switchVibration.visibility = View.VISIBLE
            binding.switchSound.isChecked = presenter.isNotificationSoundEnabled()
            binding.switchVibration.isChecked = presenter.isNotificationVibrationEnabled()
            binding.switchSound.setOnCheckedChangeListener { _, isChecked -> presenter.setNotificationSoundEnabled(isChecked) }
            binding.switchVibration.setOnCheckedChangeListener { _, isChecked -> presenter.setNotificationVibrationEnabled(isChecked) }
        } else {
            binding.llNotificationSettings.visibility = View.VISIBLE
            binding.switchSound.visibility = View.GONE
            binding.switchVibration.visibility = View.GONE
        }
        // PiP needs both API 26+ and the device feature; either missing hides the switch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        ) {
            binding.switchPip.visibility = View.GONE
        } else {
            binding.switchPip.visibility = View.VISIBLE
        }
        // Logged-in tutors always see the row. When canDeleteUsers is true, the icon and label
        // switch to the registered-users variant, and handleDeleteUser then opens
        // DeleteUserActivity instead of help and support.
        if (presenter.isLoggedIn() && presenter.isTutor()) {
            binding.llDeleteUser.visibility = View.VISIBLE
            binding.dividerDeleteUser.visibility = View.VISIBLE
            if (presenter.canDeleteUsers()) {
                binding.ivDeleteUser.setImageResource(R.drawable.ic_user)
                binding.tvDeleteUser.setText(R.string.reg_users)
            }
        } else {
            binding.llDeleteUser.visibility = View.GONE
            binding.dividerDeleteUser.visibility = View.GONE
        }

        // The build-info screen opens only when BuildInfoAccess allows it for this application;
        // otherwise the tap does nothing.
        binding.tvVersion.setOnClickListener(object : SafeClickListener() {
            override fun onSafeClick(v: View?) {
                if (v == null) return

                if (!BuildInfoAccess.isAllowed(application)) {
                    return
                }
                val buildInfoIntent = Intent(this@SettingsActivity, ValmeraBuildInfo::class.java)
                startActivity(buildInfoIntent)
            }
        })

        binding.llNotificationSettings.setOnClickListener { showNotificationSettingsDialog() }

        binding.tvPrivacyPolicy.setOnClickListener { openPrivacyPolicy() }
        binding.tvCustomGrading.setOnClickListener { openCustomGrading() }
        binding.llDeleteUser.setOnClickListener { handleDeleteUser() }
        binding.llShareApp.setOnClickListener { shareApp() }
        binding.llRateApp.setOnClickListener { openPlayStoreLink() }
        binding.llSignOut.setOnClickListener { showSignOutDialog() }

        if (presenter.getDataManager().isAutoUpdateEnabled()) {
            binding.switchAutoUpdate.isChecked = true
        } else {
            binding.switchAutoUpdate.isChecked = false
        }
        binding.switchAutoUpdate.setOnCheckedChangeListener { _, isChecked ->
            presenter.getDataManager().setAutoUpdateEnabled(isChecked)
        }
        // All three must hold to open the update drawer: the is_apk resource is true, the latest
        // version compares as newer than the running one, and an APK URL exists. Otherwise the
        // label reads up to date. In the drawer branch the label keeps the checking text until
        // showUpdateAvailable replaces it.
        binding.tvCheckUpdate.setOnClickListener {
            binding.tvCheckUpdate.text = getString(R.string.checking_dot)
            if (AppUtils.isTrue(this.getString(R.string.is_apk)) && AppUtils.isNewer(
                    ApkUpdateHelper.compareVersions(
                        presenter.getDataManager().getLatestApkVersion(),
                        AppConfig.getVersionName()
                    )
                ) && AppUtils.isNotEmpty(presenter.getDataManager().getApkUrl())
            ) {
                initDrawer(presenter.getDataManager().getLatestApkVersionCode())
            } else {
                binding.tvCheckUpdate.text = getString(R.string.up_to_date)
            }
        }

        binding.tvAppVersion.text = getString(R.string.app_version_with_version, AppConfig.getVersionName())
        // The is_apk resource decides the distribution. APK builds hide the store section and show
        // the update section and auto-update switch. Other builds hide those two.
        if (AppUtils.isTrue(this.getString(R.string.is_apk))) {
            binding.layoutPlayStore.visibility = View.GONE
        }
        binding.layoutApkUpdate.visibility =
            AppUtils.visibleIf(AppUtils.isTrue(getString(R.string.is_apk)))
        binding.switchAutoUpdate.visibility =
            AppUtils.visibleIf(AppUtils.isTrue(getString(R.string.is_apk)))
        binding.tvTermsOfUse.setOnClickListener { UrlLauncher.openUrl(this, "https://terms.example/termsOfUse.html") }
    }

    private fun setupActionBar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The message is built as sign_out_from, then the app name, then " ?".
     */
    private fun setupSignOutDialog() {
        val leftBtn = getString(R.string.cancel)
        val rightBtn = getString(R.string.sign_out)
        val message = getString(R.string.sign_out_from) + getString(R.string.app_name) + " ?"
        signOutDialog = SignOutDialogFragment.newInstance(leftBtn, rightBtn, message, null)
        signOutDialog.setListener(object : SignOutListener {
            // Tracks the event before logout so it is sent while the session is still active, then
            // dismisses the dialog.
            override fun onConfirm() {
                showToast(getString(R.string.signing_out))
                EventTracker.trackEvent("user_signout", hashMapOf(), this@SettingsActivity)
                presenter.logout()
                signOutDialog.dismiss()
            }

            override fun onCancel() {
                signOutDialog.dismiss()
            }
        })
    }

    override fun updateNotificationsSwitch() {
        binding.switchNotifications.isChecked = presenter.isNotificationsEnabled()
    }

    /**
     * These setters run after bindSettingsState attached the change listeners, so a changed value
     * also fires that listener and the matching presenter setter.
     */
    override fun updateAutoPlaySwitch() {
        binding.switchAutoPlay.isChecked =
            presenter.getAutoPlayFlag() == Constants.FlagState.YES.value
    }

    override fun updateAutoPlayState() {
        binding.switchAutoPlayState.isChecked =
            presenter.getAutoPlayState()
    }

    /**
     * The store URL is the app_link_header resource followed by this package name. The
     * resolveActivity check skips the launch when no app can handle it, avoiding
     * ActivityNotFoundException.
     */
    private fun openPlayStoreLink() {
        // append the app package name to the app link header
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.app_link_header) + packageName)
        )
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Already granted goes straight to the unknown-sources step; otherwise the request uses code
     * 1028 and resumes in onPermissionResult.
     */
    private fun requestWriteStoragePermission(organizationDetails: OrganizationDetails) {
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showUnknownSourcesDialog(organizationDetails)
        } else {
            requestPermission(PermissionUseCase.Request(1028, presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.app_name) + getString(R.string.app_colon) + getString(
                    R.string.app_link_header
                ) + packageName
            )
            .setType("text/plain")

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun showSignOutDialog() {
        // If showing the dialog throws, the user is logged out directly without confirmation.
        try {
            signOutDialog.show(supportFragmentManager, SignOutDialogFragment.TAG)
        } catch (e: Exception) {
            presenter.logout()
            e.printStackTrace()
        }
    }

    private fun openCustomGrading() {
        val intent = Intent(this, CustomGradingActivity::class.java)
        startActivity(intent)
    }

    override fun showUpdateAvailable() {
        binding.tvCheckUpdate.text = getString(R.string.update)
    }

    /**
     * Does nothing when the presenter has no update organization details.
     */
    override fun onUpdateRequested() {
        presenter.getUpdateOrgDetails()?.let { requestWriteStoragePermission(it) }
    }

    /**
     * Clears the application-level data before marking the user inactive.
     */
    override fun clearDataAndLogout() {
        (application as ValmeraApplication).getAppData().clear()
        presenter.setUserActive(false)
    }

    private fun openPrivacyPolicy() {
        // Falls back to the default privacy URL when the org details or their privacyPolicyUrl are
        // null.
        var url = presenter.getOrgDetails()?.run {
            privacyPolicyUrl
        }?: "https://privacy.example"
        UrlLauncher.openUrl(this, url)
    }

    private fun handleDeleteUser() {
        // Repeats the visibility checks from bindSettingsState, so a tap from a non-tutor does
        // nothing.
        if (presenter.isLoggedIn() && presenter.isTutor()) {
            if (presenter.canDeleteUsers()) {
                startActivity(
                    Intent(
                        this,
                        DeleteUserActivity::class.java
                    )
                )
            } else {
                openHelpAndSupport()
            }
        }
    }

    private fun showNotificationSettingsDialog() {
        val heading = getString(R.string.notification_settings)
        val dialogMessage = getString(R.string.you_can_change_sound_and_vibration_settings)
        val btnYes = getString(R.string.goto_settings_caps)
        val listener: NotificationDialog.Listener = object : NotificationDialog.Listener {
            override fun onPositiveClick(type: Int) {
                // This channel-settings action needs API 26+, which holds because the row is only
                // visible from O upward.
                val notifySettings = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "co.valmera.bmc.notifications_default")
                startActivity(notifySettings)
            }

            override fun onNegativeClick(type: Int) {}
        }

        NotificationDialog(
            this,
            3,
            R.drawable.ic_notification_popup,
            heading,
            dialogMessage,
            btnYes,
            listener,
            false,
            "", true
        ).show()
    }

    private fun openHelpAndSupport() {
        // Both the org details and their helpAndSupport must be present, and a null deeplink
        // inside still results in no navigation.
        if (presenter.getOrgDetails() != null && presenter.getOrgDetails()?.helpAndSupport != null) {
            var deeplink = presenter.getOrgDetails()?.run {
                helpAndSupport?.deeplink
            }
            deeplink?.run {
                DeeplinkHelper.openDeeplink(this@SettingsActivity, this, presenter.getUserType())
            }
        }
    }

    /**
     * Stores the helper so the later startApkUpdate calls can reuse it.
     */
    private fun initDrawer(versionCode: Int) {
        drawerHelper =
            ApkUpdateHelper.createDrawerHelper(versionCode, this, this, false)
        drawerHelper?.show(DrawerBaseActivity::class.java.name, this)
    }

    /**
     * When APK installs are already permitted, the dialog is skipped and the update starts with
     * the given organization's version and URL. Otherwise the dialog sends the user to system
     * settings and the result launcher resumes the install.
     */
    private fun showUnknownSourcesDialog(organizationDetails: OrganizationDetails) {
        val dialogCustom =
            AlertDialog.Builder(this).setCancelable(true).setMessage(
                getString(R.string.enable_install_unknown_sources)
            ).setPositiveButton(getString(R.string.settings_caps)) { dialog: DialogInterface, which: Int ->
                val intent: Intent
                // API 26+ has a per-app unknown-sources screen; older versions only offer the
                // general security settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                } else {
                    intent = Intent(
                        Settings.ACTION_SECURITY_SETTINGS,
                        Uri.parse("package:" + this.packageName)
                    )
                }
                // Sets the package URI on the intent for both API branches.
                intent.data = Uri.parse("package:" + this.packageName)
                activityResultLauncher.launch(intent)
            }.create()

        dialogCustom.setOnCancelListener { dialog: DialogInterface ->
            dialogCustom.dismiss()
        }
        if (!ApkUpdateHelper.canInstallApks()) {
            dialogCustom.show()
        } else {
            ApkUpdateHelper.startApkUpdate(
                organizationDetails.latestApkVersion,
                organizationDetails.apkURL,
                drawerHelper, this, this
            )
        }
    }

    /**
     * Any granted Request continues to the unknown-sources step; the 1028 code is not checked. It
     * uses getOrgDetails, not the getUpdateOrgDetails used in onUpdateRequested.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        when(permissionUseCase) {
            is PermissionUseCase.Request -> {
                if (permissionUseCase.isGranted()) {
                    presenter.getOrgDetails()?.run {
                        showUnknownSourcesDialog(this)
                    }
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }
        }
        super.onPermissionResult(permissionUseCase)
    }

    /**
     * The only trigger for binding the screen.
     */
    override fun onSettingsLoaded() {
        bindSettingsState()
    }
}
