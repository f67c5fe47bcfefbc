package co.valmera.app.ui.common.customgrading

import co.valmera.app.ui.base.BaseActivity

/** The custom grading screen (outside the part of the app written here). */
class CustomGradingActivity : BaseActivity()
