package com.velvovik.internal.content

/**
 * The record of one shown ad; the same thing as [AdContentRecord].
 */
internal typealias AdImpression = AdContentRecord
