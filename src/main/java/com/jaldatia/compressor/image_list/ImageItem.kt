/*
 * Describes a source image file for the image list. The constructor reads the name, last-modified
 * time, byte size and size text, then reads the pixel dimensions from the image header. Size text
 * follows the same rules as ConvertedResult's formatter.
 */
package com.jaldatia.compressor.image_list

import android.graphics.BitmapFactory
import android.text.format.DateFormat

import java.io.File
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale

class ImageItem(sdCardPath: String) {
    var file: File
    var name: String
    var width: Int? = null
    var height: Int? = null
    var lastModified: String? = null
    var formatedSize: String?
    var size: Long? = null
    var type: String? = null

    private fun getFormatedModifiedDate(imageFile: File): String {
        val c = Calendar.getInstance(Locale.getDefault())
        // This reads the file property rather than the parameter, so init must assign file before
        // calling this method, as it does.
        c.timeInMillis = file.lastModified()
        return DateFormat.format("yyyy-MM-dd HH:mm", c).toString()
    }

    private fun getFormattedSize(imageFile: File): String {
        return formatSize(imageFile.length())
    }

    companion object {
        fun formatSize(size: Long): String {
            var sizeKb: String
            val df = DecimalFormat("0.00")
            // For example, 3145728 bytes becomes "3.00 Mb", while exactly 1048576 bytes stays in
            // the Kb branch as "1024.00 Kb".
            if (size > 1048576L) {
                sizeKb = df.format((size / 1024f / 1024f).toDouble())
                sizeKb += " Mb"
            } else {
                // Long division drops the remainder first, so the two decimals here are always
                // zero.
                sizeKb = df.format((size / 1024).toDouble())
                sizeKb += " Kb"
            }
            return sizeKb
        }
    }

    init {
        file = File(sdCardPath)
        name = file.getName()
        lastModified = getFormatedModifiedDate(file)
        formatedSize = getFormattedSize(file)
        size = file.length()
        // Decode only the bounds to read the image dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.getAbsolutePath(), options)
        // Width and height are -1 when the header cannot be decoded.
        width = options.outWidth
        height = options.outHeight
    }
}
