/*
 * Describes a compressed output image on disk. Construction reads the file's name, byte size and
 * readable size text, and reads width and height from the image header only. originalFile can link
 * the result back to its source ImageItem.
 */
package com.jaldatia.compressor.compress_result

import android.graphics.BitmapFactory

import com.jaldatia.compressor.image_list.ImageItem

import java.io.File
import java.text.DecimalFormat

class ConvertedResult(sdCardPath: String) {
    var file: File
    var name: String
    var width: Int? = null
    var height: Int? = null
    var formatedSize: String?
    var size: Long? = null
    var type: String? = null
    var originalFile: ImageItem? = null

    private fun getFormattedSize(imageFile: File): String {
        return formatSize(imageFile.length())
    }

    init {
        file = File(sdCardPath)
        name = file.name
        formatedSize = getFormattedSize(file)
        size = file.length()
        // Decode only the bounds to read the image dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // No pixels are allocated. If the file cannot be decoded, outWidth and outHeight come back
        // as -1.
        BitmapFactory.decodeFile(
            file.absolutePath,
            options
        )
        width = options.outWidth
        height = options.outHeight
    }

    companion object {
        fun formatSize(size: Long): String {
            val df = DecimalFormat("0.00")
            // Sizes above 1048576 bytes show megabytes with two decimals. Smaller sizes use whole
            // kilobytes from integer division, so 1536 bytes gives "1.00 Kb".
            return if (size > 1048576L) {
                val sizeMb = df.format((size / 1024f / 1024f).toDouble())
                "$sizeMb Mb"
            } else {
                val sizeKb = df.format((size / 1024).toDouble())
                "$sizeKb Kb"
            }
        }
    }
}
