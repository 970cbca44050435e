package com.velvovik.internal.content

/**
 * An ad error made from an exception; the same thing as [ContentException].
 */
internal typealias ThrowableAdError = ContentException
