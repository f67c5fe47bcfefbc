package co.valmera.app.ui.student.home

import co.valmera.app.ui.base.BaseActivity

/** The student's home screen (outside the part of the app written here). */
class StudentHomeActivity : BaseActivity()
