/*
 * Describes one mediation network entry by its source, an optional label, a level and a raw
 * settings JSON string, built directly or from a JSONObject. It supplies the identifier and
 * network names that MediationInfo needs, builds format-specific setting key names, and parses the
 * settings JSON into a map under the inherited lock. Parse errors are logged, not thrown.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.content.AdRequestBaseParent
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.parseMap
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class NetworkMediationInfo(
    val source: MediationConstants,
    @get:JvmName("getLabelValue") val label: String = "",
    private val settingsJson: String = "",
    @get:JvmName("getLvlValue") val lvl: Int = 0
) : AdRequestBaseParent(null), MediationInfo {

    override fun getIdentifier(): String {
        // For example, label "a" gives the net name followed by "_a", while an empty label gives
        // the net name alone.
        return if (label.isEmpty()) net else "${net}_$label"
    }

    override fun getSourceId(): Int {
        return source.id
    }

    override fun getNet(): String {
        return source.getNetName()
    }

    override fun getLabel(): String {
        return label
    }

    override fun getUnitLabel(): String {
        return label
    }

    override fun key(
        name: String,
        format: Int,
        size: AdSize?,
        hasRewardedTag: Boolean,
        hasLeaderboardTag: Boolean
    ): String? {
        // Banner keys depend on height. Above 249 gives an MREC key. Above 89 with leaderboard
        // width and hasLeaderboardTag gives a LEAD key. Above 49 gives a plain key. Anything smaller has
        // no key, e.g. 320x50 → "banner_name".
        if (format == 1) {
            if (size == null) {
                return null
            }
            return when {
                // Tall sizes give an mrec_ key only in CasManager.mrecMode, a banner MREC key only
                // with hasRewardedTag, and the plain banner key otherwise.
                size.height > 249 -> {
                    if (CasManager.mrecMode) "mrec_$name"
                    else if (hasRewardedTag) "banner_${name}MREC"
                    else "banner_$name"
                }
                // For example, a size 90 high and at least as wide as AdSize.LEADERBOARD gives the
                // LEAD key only with the tag; without it, the size falls through to the plain key.
                hasLeaderboardTag && size.height > 89 && size.width >= AdSize.LEADERBOARD.width -> {
                    "banner_${name}LEAD"
                }
                size.height > 49 -> {
                    "banner_$name"
                }
                else -> {
                    null
                }
            }
        }

        val prefix: String? = when (format) {
            2 -> "inter_"
            4 -> "reward_"
            8 -> "native_"
            64 -> "appopen_"
            else -> {
                // This combined case holds only for format 9 (bit 8 plus 1), which gives
                // banner_native_; any other unlisted format gives null.
                if ((format and 8) == 8 && (format and 8.inv()) == 1) "banner_native_"
                else null
            }
        }
        return if (prefix != null) {
            prefix + name
        } else null
    }

    override fun readSettings(): MediationSettings {
        // Settings are parsed again on every call under the lock, and a null map becomes an empty
        // MediationSettings.
        return synchronized(lock) {
            parseSettings()
            MediationSettings(settingsMap ?: mapOf())
        }
    }

    override fun getSettings(): String = settingsJson

    override fun getLvl(): Int {
        return lvl
    }

    override fun toString() = getIdentifier()

    override fun parseSettings() {
        val errorMessage = "Invalid json ${getIdentifier()}: $settingsJson"
        try {
            // An empty string sets the map to null, and a top-level value that is not an object is
            // rejected. On any failure the error is logged and settingsMap keeps its previous
            // value, because the assignment never happens.
            settingsMap = if (settingsJson.isNotEmpty()) {
                val value = JSONTokener(settingsJson).nextValue()
                if (value !is JSONObject) {
                    throw JSONException("Unterminated object")
                }
                value.parseMap()
            } else null
        } catch (e: Throwable) {
            ErrorLogger.processError(e, StringBuilder(": ").append(errorMessage).append(' '), Services, Log.ERROR)
        }
    }

    /**
     * A missing label or settings value becomes an empty string through optString, and a missing
     * lvl becomes 0.
     */
    constructor(json: JSONObject) : this(
        json.getMediator(),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )
}
