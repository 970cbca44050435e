package com.cleversolutions.ads

/**
 * The size of a banner ad in dp.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    private val mode: Int
) {
    /** A fixed size. */
    constructor(width: Int, height: Int) : this(width, height, MODE_FIXED)

    /** The height follows the width (an anchored adaptive banner). */
    val isAdaptive: Boolean
        get() = mode == MODE_ADAPTIVE

    /** The height is a maximum that the ad may fill (an inline banner). */
    val isInline: Boolean
        get() = mode == MODE_INLINE

    /**
     * The mode counts too, so a fixed and an adaptive size with equal width and height are not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is AdSize && other.width == width && other.height == height && other.mode == mode
    }

    /**
     * Agrees with equals by mixing width, height and mode.
     */
    override fun hashCode(): Int = (width * 31 + height) * 31 + mode

    /**
     * Leaves out the mode, so two sizes that equals tells apart can both print "320x50".
     */
    override fun toString(): String = "${width}x$height"

    companion object {
        private const val MODE_FIXED = 0
        private const val MODE_ADAPTIVE = 1
        private const val MODE_INLINE = 2

        /** 320 x 50 */
        @JvmField
        val BANNER = AdSize(320, 50)

        /** 728 x 90 */
        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        /** 300 x 250 */
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
