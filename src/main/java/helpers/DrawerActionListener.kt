package helpers

interface DrawerActionListener {
    fun onUpdateRequested()
}
