package co.valmera.app.ui.tutor.grow.common

import co.valmera.app.ui.base.BaseActivity

/** The marketing collateral screen (outside the part of the app written here). */
class MarketingCollateralActivity : BaseActivity()
