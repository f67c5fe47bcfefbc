package co.valmera.app.ui.tutor.home

import co.valmera.app.ui.base.BaseActivity

/** The tutor's home screen (outside the part of the app written here). */
class HomeActivity : BaseActivity()
