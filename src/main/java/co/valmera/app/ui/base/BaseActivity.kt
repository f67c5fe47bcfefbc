/*
 * Common base for the screens. It gives them a view-model factory and an injector tied to the
 * application's graph, toast helpers, and a permission flow. requestPermission stores each request
 * under its code; onRequestPermissionsResult removes it, puts the grant results on it and hands it
 * to onPermissionResult, which subclasses can override.
 */
package co.valmera.app.ui.base

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import components.ActivityComponent
import utils.PermissionUseCase
import viewmodel.SplashViewModel

open class BaseActivity : AppCompatActivity() {

    /**
     * Keyed by request code: a second request with the same code replaces the first, and a result
     * whose code isn't here is ignored.
     */
    private val permissionRequests = HashMap<Int, PermissionUseCase.Request>()

    /**
     * Whatever class is asked for, this factory builds a SplashViewModel from the application's
     * DataManager.
     */
    val vmFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SplashViewModel((application as ValmeraApplication).getDataManager()) as T
    }

    fun getActivityComponent(): ActivityComponent =
        (application as ValmeraApplication).getAppComponent().activityComponent()

    /** A launcher start over a task that already runs only brings that task forward: this copy closes. */
    fun shouldAbortLaunch(): Boolean {
        // Returns false, touching nothing, when this activity is its task's root or the intent
        // isn't a launcher MAIN. A true result means finish() has already run.
        if (isTaskRoot || !intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.action != Intent.ACTION_MAIN) return false
        finish()
        return true
    }

    fun showToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    fun checkPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks the system; its answer comes back to onPermissionResult. */
    fun requestPermission(request: PermissionUseCase.Request) {
        permissionRequests[request.code] = request
        ActivityCompat.requestPermissions(this, request.permissions, request.code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequests.remove(requestCode)?.let {
            it.grantResults = grantResults
            onPermissionResult(it)
        }
    }

    open fun onPermissionResult(permissionUseCase: PermissionUseCase) {}
}
