package eu.welbevan.wettercam.data

import android.util.Size
import androidx.camera.core.AspectRatio

enum class AspectRatioOption(val label: String) {
    RATIO_4_3("4:3"),
    /** Quadrat – wird aus dem 4:3-Sensorbild zugeschnitten. */
    SQUARE_1_1("1:1"),
    RATIO_16_9("16:9");

    /** CameraX-Setting: native 4:3 oder 16:9 – das Quadrat wird aus 4:3 zugeschnitten. */
    fun cameraXRatio(): Int = when (this) {
        RATIO_4_3, SQUARE_1_1 -> AspectRatio.RATIO_4_3
        RATIO_16_9 -> AspectRatio.RATIO_16_9
    }

    val needsSquareCrop: Boolean
        get() = this == SQUARE_1_1

    /** Verhältnis des befüllten Vorschau-Boxes (immer Hochformat). */
    fun previewBoxRatio(): Size = when (this) {
        // Width and height are swapped against the label because the box is portrait: 4:3 gives 3
        // wide, 4 high.
        RATIO_4_3 -> Size(3, 4)
        SQUARE_1_1 -> Size(1, 1)
        RATIO_16_9 -> Size(9, 16)
    }
}
