package drawer

import co.valmera.app.ui.base.BaseActivity

/** The base of the screens with the app's drawer; its name tags the update drawer. */
open class DrawerBaseActivity : BaseActivity()
