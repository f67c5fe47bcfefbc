package co.valmera.app.ui.tutor.deleteuser

import co.valmera.app.ui.base.BaseActivity

/** The screen that deletes users (outside the part of the app written here). */
class DeleteUserActivity : BaseActivity()
