package eu.welbevan.wettercam.data

/** Steht die Stempel-Leiste oben oder unten am Foto? */
enum class StampEdge { TOP, BOTTOM }
