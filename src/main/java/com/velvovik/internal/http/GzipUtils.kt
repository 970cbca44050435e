package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

/**
 * Gzip compression of request bodies.
 */
internal object GzipUtils {

    /** Returns [bytes] compressed in the gzip format. */
    @JvmStatic
    @Throws(IOException::class)
    fun compress(bytes: ByteArray): ByteArray {
        // The size guess only presizes the buffer, which grows as needed.
        val output = ByteArrayOutputStream(bytes.size / 2 + 32)
        // use closes the stream, which writes the gzip trailer. Reading output before the close
        // would give a truncated stream.
        GZIPOutputStream(output).use { it.write(bytes) }
        return output.toByteArray()
    }
}
