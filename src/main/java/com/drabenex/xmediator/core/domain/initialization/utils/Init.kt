package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

// The initialization log category, for files that import it from here.
val Category.Companion.init: Category get() = Category.init
