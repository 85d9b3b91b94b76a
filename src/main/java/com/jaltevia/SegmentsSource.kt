/*
 * Presents a list of files as one byte stream for a media3 data source. open maps the requested
 * position onto one file and an offset within it. read drains that file, then continues from the
 * start of the next file until the requested length runs out. File lengths are read once at
 * construction, so later changes to the files do not change the total.
 */
package com.jaltevia

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** DataSource that reads N file segments as one continuous stream. */
class SegmentsSource(private val files: List<File>) : BaseDataSource(false) {
    private val lengths = LongArray(files.size) { files[it].length() }
    private val total = lengths.sum()
    private var index = 0
    private var input: RandomAccessFile? = null
    private var left = 0L
    private var uri: Uri? = null
    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        var offset = dataSpec.position
        index = 0
        // Skips whole files that lie before the position: lengths 100 and 200 with position 150
        // leave index 1 and offset 50. A position at or past the total leaves no file open.
        while (index < files.size && offset >= lengths[index]) {
            offset -= lengths[index]
            index++
        }
        input = if (index < files.size) RandomAccessFile(files[index], "r").also { it.seek(offset) } else null
        // Without a requested length, everything from the position to the end of the last file is
        // reported.
        left = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else total - dataSpec.position
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return left
    }
    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (left > 0) {
            val f = input ?: return C.RESULT_END_OF_INPUT
            // Both length and left are positive here, so a result that is not positive means this
            // file is exhausted and the next one is opened from its start.
            val n = f.read(buffer, offset, minOf(length.toLong(), left).toInt())
            if (n > 0) {
                left -= n; bytesTransferred(n); return n
            }
            f.close()
            index++
            input = if (index < files.size) RandomAccessFile(files[index], "r") else null
        }
        return C.RESULT_END_OF_INPUT
    }
    override fun getUri(): Uri? = uri
    @Throws(IOException::class)
    override fun close() {
        input?.close(); input = null
        // transferEnded runs only after a successful open, which is what set uri.
        if (uri != null) {
            uri = null; transferEnded()
        }
    }
}
