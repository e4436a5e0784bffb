// Stand-in for the image picker's MimeType (com.zhihu.matisse, not served): the MIME types a pick may return.
package com.zhihu.matisse

enum class MimeType(val mimeType: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp");

    companion object {
        fun ofImage(): Set<MimeType> = setOf(JPEG, PNG, GIF, WEBP)
    }
}
