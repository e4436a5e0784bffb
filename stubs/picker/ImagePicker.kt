// Stand-in for an image-picker library (not served): the choice is handed to the system's picker (ACTION_GET_CONTENT).
package picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import capture.CaptureConfig
import com.zhihu.matisse.MimeType
import engine.PickerImageEngine

/**
 * Theme, capture and engine are accepted as given; the system picker has its own.
 */
class ImagePicker private constructor(private val activity: Activity) {
    private var types: Set<MimeType> = MimeType.ofImage()
    private var maxCount = 1

    fun choose(types: Set<MimeType>) = apply { this.types = types }

    fun theme(themeId: Int) = this

    fun capture(enable: Boolean) = this

    fun captureStrategy(config: CaptureConfig) = this

    fun maxCount(count: Int) = apply { maxCount = count }

    fun spanCount(count: Int) = this

    fun imageEngine(engine: PickerImageEngine) = this

    fun forResult(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types.map { it.mimeType }.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun from(activity: Activity) = ImagePicker(activity)

        fun resultUris(data: Intent): List<Uri>? {
            val clip = data.clipData ?: return data.data?.let { listOf(it) }
            return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        }
    }
}
