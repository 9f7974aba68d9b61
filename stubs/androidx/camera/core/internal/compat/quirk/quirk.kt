// Stand-in for two CameraX device quirks (androidx.camera is not served).
package androidx.camera.core.internal.compat.quirk

class ImageCaptureFailedForSpecificCombinationQuirk

class PreviewGreenTintQuirk
