package presenters

interface SettingsView {
    fun updateNotificationsSwitch()
    fun updateAutoPlaySwitch()
    fun updateAutoPlayState()
    fun showUpdateAvailable()
    fun clearDataAndLogout()
    fun onSettingsLoaded()
}
