// Stand-in for the host's overlay hosts (noria.ui.layout): a key naming where overlays are shown.
package noria.ui.layout

interface OverlayHostKey
