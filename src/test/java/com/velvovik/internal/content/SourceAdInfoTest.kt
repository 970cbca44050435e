/*
 * Checks that SourceAdInfo reads its values from a JSON string, and the fallbacks it gives for
 * missing keys: empty text for the source and unit, null for the creative and zero for the CPM.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceAdInfoTest {
    @Test
    fun parsesItsFieldsAndFallsBackWhenTheyAreMissing() {
        val info = SourceAdInfo(
            """{"source":"StandIn","sourceCode":40,"formatCode":2,"unit":"u-1","creative":"c-9","cpm":1.25,"precision":1}"""
        )
        assertEquals("StandIn", info.getSource())
        assertEquals(40, info.getSourceCode())
        // formatCode 2 maps to REWARDED.
        assertEquals(AdFormat.REWARDED, info.getFormat())
        assertEquals("u-1", info.getSourceUnitId())
        assertEquals("c-9", info.getCreativeId())
        assertEquals(1.25, info.getCpm(), 0.0)
        assertEquals(1, info.getRevenuePrecision())

        val empty = SourceAdInfo("""{"formatCode":9}""")
        // A formatCode of 9 yields BANNER here.
        assertEquals(AdFormat.BANNER, empty.getFormat())
        assertEquals("", empty.getSource())
        assertEquals("", empty.getSourceUnitId())
        assertNull(empty.getCreativeId())
        assertEquals(0.0, empty.getCpm(), 0.0)
    }
}
