/*
 * Values of this enum are stored by name in Settings.mode, which defaults to AUTO.
 */
package eu.welbevan.wettercam.data

enum class SourceMode { AUTO, HOME, AWAY }
