// Stand-in for the image picker's capture settings (not served): where a camera shot would be stored.
package capture

data class CaptureConfig(val isPublic: Boolean, val authority: String)
