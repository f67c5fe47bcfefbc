/*
 * Launch screen that runs startup checks, loads org settings through SplashViewModel and then
 * routes to login or a role-specific home screen. onCreate inflates the layout, injects
 * dependencies and resets the bottom-tab store, then stops early on an abort check, on a kill
 * action or, for one org, on a signing-certificate mismatch. runStartupChecks compares the process
 * name with a fixed package name off the main thread, subscribes to the org-settings and
 * bottom-tabs streams, checks the install referrer and records version events. A successful
 * org-settings result is stored in orgSettings, and launchLogin is posted on the main-thread
 * handler, whose callbacks onDestroy clears.
 */
package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import viewmodel.SplashViewModel

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity

import com.android.installreferrer.api.InstallReferrerClient
import com.bumptech.glide.Glide

import resource.Status

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import analytics.EventTracker
import config.AppConfig
import data.DataManager
import databinding.ActivitySplashBinding
import common.AppUtils
import tabs.BottomTabsStore

import utils.AppConstants.YesNo
import utils.ExceptionLogger
import utils.LocaleHelper
import utils.LocalePreferences
import utils.UserTracker

class KSplashActivity : BaseActivity() {

    /**
     * Lazy, so the ViewModel is first built when a caller touches it, which happens after
     * injection in onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this, vmFactory)[SplashViewModel::class.java] }
    /**
     * Holds the delayed launchLogin post; onDestroy removes all its callbacks so the launch cannot
     * run after the activity is destroyed.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Inject
    lateinit var dataManager: DataManager

    lateinit var binding: ActivitySplashBinding

    private var sha256Signature: String? = null
    private var sha1Signature: String? = null

    /**
     * Set on org-settings success; while it is null, proceedWithSplash shows the error dialog
     * instead of launching login.
     */
    var orgSettings: OrgSettingsResponse.OrgSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before any use of dataManager, which is a lateinit injected field.
        initializeAnalytics()

        // Clears stored tabs so that only this launch's bottom-tabs result is set later.
        BottomTabsStore.reset()

        Glide.with(this).load(R.drawable.ic_logo_full).into(binding.ivLogo)

        // Black background for one specific org
        if (getString(R.string.valmera_org_id) == "562001")
            binding.splashContainer.background =
                ColorDrawable(ContextCompat.getColor(this, R.color.tint_black))

        // A true result ends onCreate before any check or observer is set up.
        if (shouldAbortLaunch()) {
            return
        }
        // An ACTION_KILL intent restarts the whole process instead of continuing the splash flow.
        if (intent.action == "ACTION_KILL") {
            restartApp()
            return
        }

        // The certificate check applies only when the org id is 58666; a mismatch shows a toast
        // and finishes without running the startup checks.
        if (AppConfig.getOrgId() == "58666") {
            if (!isSignatureValid()) {
                showToast(R.string.cloning_is_restricted)
                finish()
                return
            }
        }

        runStartupChecks()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    private fun runStartupChecks() {
        // The process lookup runs on IO, and the toast and finish are posted back to Main for the
        // UI calls.
        CoroutineScope(Dispatchers.IO).launch {
            val processName = getProcessName(this@KSplashActivity, Process.myPid())
            CoroutineScope(Dispatchers.Main).launch {
                // A cloned copy of the app runs under a process name other than its package
                if (processName != "com.example.learnapp") {
                    showToast(R.string.cloning_is_restricted)
                    finish()
                }
            }
        }

        // These run at once, without waiting for the asynchronous process-name check above.
        observeViewModel()
        checkInstallReferrer()
        trackAppVersion()
    }

    /**
     * Returns the name of the running process whose pid matches, or an empty string when none
     * match, which the caller treats as a mismatch.
     */
    private fun getProcessName(context: Context, pid: Int): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (app in manager.runningAppProcesses) {
            if (app.pid == pid) return app.processName
        }
        return ""
    }

    private fun observeViewModel() {
        // Success stores the settings and continues; ERROR opens the network dialog; any other
        // status is ignored.
        viewModel.getOrgSettings().observe(this, SplashObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    orgSettings = it.data
                    proceedWithSplash()
                }

                Status.ERROR -> showNetworkErrorDialog()
                else -> {}
            }
        })

        // Success stores the tabs and goes home; error turns off the app-wide bottomTabsEnabled
        // flag and opens login with fixed defaults.
        viewModel.getBottomTabs().observe(this, SplashObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    BottomTabsStore.setBottomTabs(it.data)
                    navigateToHome()
                }

                Status.ERROR -> {
                    ValmeraApplication.bottomTabsEnabled = false
                    navigateToLogin()
                }

                else -> {}
            }
        })
    }

    private fun checkInstallReferrer() {
        // Connects to the Play install-referrer service only while the DataManager reports the
        // referrer as unsaved.
        if (!viewModel.getDataManager().isInstallReferrerSaved()) {
            val client = InstallReferrerClient.newBuilder(this).build()
            client?.startConnection(InstallReferrerListener(client, this))
        }
    }

    private fun isGifLogo(): Boolean {
        // getIdentifier returns 0 when the drawable is absent, which gives an empty MIME type and
        // a false result.
        val resId = resources.getIdentifier("ic_logo_full", "drawable", packageName)
        val mime = if (resId != 0) {
            BitmapFactory.Options().run {
                // Decodes bounds only, so outMimeType is filled without allocating pixels.
                inJustDecodeBounds = true
                BitmapFactory.decodeResource(resources, resId, this)
                outMimeType
            }
        } else ""
        return mime == "image/gif"
    }

    // Compares the signing certificate hashes with the expected release ones
    private fun isSignatureValid(): Boolean {
        // API 28 and newer read signers from SigningInfo; older releases use GET_SIGNATURES.
        val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo
            signingInfo.apkContentsSigners
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }

        // Each signer is hashed with SHA-256 and SHA-1, and the fields keep the digests from the
        // final iteration.
        signatures.forEach { signature ->
            sha256Signature = viewModel.getSignatureHash(signature.toByteArray(), "SHA-256")
            sha1Signature = viewModel.getSignatureHash(signature.toByteArray(), "SHA-1")
        }

        // Both digests must equal the uppercase hex constants exactly; null or lowercase digests
        // fail.
        return sha256Signature == "6CE2A847339C5373BBD6BF4CC1081656CCC71B4BE698FF37AC55CE750A78B239" &&
                sha1Signature == "48EA4429FC3A4ECE7BEB88926C351F1DD52E671A"
    }

    private fun showNetworkErrorDialog() {
        // A logged-in user goes home even when org settings failed; only logged-out users see the
        // retry/exit dialog, which cannot be cancelled.
        if (viewModel.isLoggedIn()) {
            navigateToHome()
        } else {
            AlertDialog.Builder(this).apply {
                setCancelable(false)
                setMessage(R.string.network_connection_failed)
                setPositiveButton(R.string.retry) { d, i -> onRetryClicked(d, i) }
                setNegativeButton(R.string.exit) { d, i -> onExitClicked(d, i) }
                create().show()
            }
        }
    }

    private fun onRetryClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        viewModel.retry(RetryListener(this))
    }

    private fun onExitClicked(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        finish()
    }

    private fun launchLogin(orgSettings: OrgSettingsResponse.OrgSettings) {
        // Opens login only for logged-out users or when the guest sign-up extra is present;
        // otherwise nothing happens.
        if (!viewModel.isLoggedIn() || intent.hasExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN")) {
            // TextUtils.isEmpty treats null and empty deviceCountry alike, so either falls back to
            // the default code.
            val countryCode = if (TextUtils.isEmpty(orgSettings.deviceCountry)) viewModel.getDefaultCountryCode(this) else orgSettings.deviceCountry
            LoginLandingActivity.openLoginLanding(
                this,
                if (orgSettings.loginType == 1) 1 else 0,
                orgSettings.toShowAlternateOption,
                orgSettings.isRetryViaCallEnabled,
                orgSettings.isMobileVerificationRequired,
                orgSettings.isParentLoginAvailable,
                countryCode,
                orgSettings.isManualOTP,
                orgSettings.guestLoginEnabled,
                orgSettings.isSingleImageEnabled
            )
            finish()
        }
    }

    private fun proceedWithSplash() {
        // 3000 ms only for a logged-out user with a GIF logo and no guest sign-up extra; for
        // example, a logged-in user gets 0.
        val delay = if (!intent.hasExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN") && isGifLogo() && !viewModel.isLoggedIn()) 3000L else 0L

        // A stored "HI" and "in" become "hi" and "IN"; missing values default to "en" and "IN".
        val localeCode = dataManager.getLanguageCode()?.lowercase() ?: "en"
        val countryCode = dataManager.getCountryCode()?.uppercase() ?: "IN"
        saveAndApplyLocale(localeCode, countryCode)

        // A null orgSettings opens the error dialog, which sends a logged-in user home.
        orgSettings?.let { settings ->
            handler.postDelayed({ launchLogin(settings) }, delay)
        } ?: showNetworkErrorDialog()
    }

    private fun navigateToHome() {
        // Setting the tracker user id is best effort; an exception is printed and navigation still
        // proceeds.
        try {
            viewModel.getDataManager().getLoggedInUserId()?.let {
                UserTracker.setUserId(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        startActivity(
            when {
                viewModel.isStudent() -> Intent(this, StudentHomeActivity::class.java)
                viewModel.isParent() -> Intent(this, ParentHomeActivity::class.java)
                else -> Intent(this, HomeActivity::class.java)
            }
        )
        finish()
    }

    private fun navigateToLogin() {
        // Defaults for the bottom-tabs error path: login type 0, parent login and manual OTP YES,
        // the other flags NO.
        LoginLandingActivity.openLoginLanding(
            this, 0, YesNo.NO.value, YesNo.NO.value, YesNo.NO.value,
            YesNo.YES.value, viewModel.getDefaultCountryCode(this), YesNo.YES.value, YesNo.NO.value, YesNo.NO.value
        )
        finish()
    }

    private fun trackAppVersion() {
        Log.d("WEBENGAGE_EVENT", "pushClickhouseEvents: ${dataManager.getSavedAppVersion()}")
        val eventBundle = HashMap<String, Any>()
        // With a saved version, apk_updated fires only in APK builds that the ViewModel reports as
        // updated; with none, the install counts as fresh, and either path saves the current
        // version.
        dataManager.getSavedAppVersion()?.let { currVersion ->
            if (AppUtils.isTrue(getString(R.string.is_apk)) && viewModel.isAppUpdated(AppConfig.getVersionName())) {
                eventBundle["old_version"] = currVersion
                eventBundle["updated_version"] = AppConfig.getVersionName()
                viewModel.saveAppVersion(AppConfig.getVersionName())
                EventTracker.trackEvent("apk_updated", eventBundle, this@KSplashActivity)
            }
        } ?: run {
            eventBundle["fresh_installed_version"] = AppConfig.getVersionName()
            viewModel.saveAppVersion(AppConfig.getVersionName())
            EventTracker.trackEvent("app_fresh_install", eventBundle, this@KSplashActivity)
        }
    }

    private fun restartApp() {
        // makeRestartActivityTask relaunches the launcher activity in a new task, then exit(0)
        // ends this process.
        showMessage(getString(R.string.attempting_restart))
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val mainIntent = Intent.makeRestartActivityTask(intent?.component)
        startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }

    private fun saveAndApplyLocale(localCode: String, countryCode: String) {
        LocalePreferences(this).saveLanguage(localCode)
        LocalePreferences(this).saveCountry(countryCode)
        LocaleHelper.setLocale(applicationContext, localCode, countryCode)
    }

    private fun initializeAnalytics() {
        // Performs the activity component's field injection, which fills dataManager.
        getActivityComponent().inject(this)
    }
    private fun startUtmService() {
        // On API 26 and newer the UTM service is started as a foreground service; failures go to
        // ExceptionLogger instead of propagating.
        try {
            val serviceIntent = Intent(applicationContext, UtmUpdateService::class.java)
            serviceIntent.action = "ACTION_POST_UTM"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent)
            else
                startService(serviceIntent)
        } catch (e: Exception) {
            ExceptionLogger.logException(e)
        }
    }
}
