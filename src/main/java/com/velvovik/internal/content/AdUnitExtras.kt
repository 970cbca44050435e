package com.velvovik.internal.content

/**
 * The extras the library puts on a loaded ad; the same thing as [CasExtras].
 */
internal typealias AdUnitExtras = CasExtras
