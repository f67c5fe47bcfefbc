/*
 * Adapts a lambda to LiveData's Observer, forwarding each Resource value unchanged.
 */
package co.valmera.app.ui.common.splash

import androidx.lifecycle.Observer
import resource.Resource

class SplashObserver<T>(private val onResult: (Resource<T>) -> Unit) : Observer<Resource<T>> {
    override fun onChanged(value: Resource<T>) = onResult(value)
}
