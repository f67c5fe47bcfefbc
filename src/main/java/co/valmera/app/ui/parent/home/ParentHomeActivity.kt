package co.valmera.app.ui.parent.home

import co.valmera.app.ui.base.BaseActivity

/** The parent's home screen (outside the part of the app written here). */
class ParentHomeActivity : BaseActivity()
