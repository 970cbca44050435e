package com.velvovik.internal.content

/**
 * The request of one ad unit; the same thing as [AdContentRequest].
 */
internal typealias UnitRequest = AdContentRequest
