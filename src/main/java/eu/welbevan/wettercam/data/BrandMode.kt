/*
 * Choices for how branding is shown: logo only, text only, or both.
 */
package eu.welbevan.wettercam.data

enum class BrandMode { LOGO, TEXT, BOTH }
