package com.velvovik.internal.content

/**
 * The loader that receives a request's load results; the same thing as [AbstractAdLoader].
 */
internal typealias ContentLoadCallback = AbstractAdLoader
