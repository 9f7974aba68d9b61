package camera.bridge

import core.CaptureException

/** The failure of capture request [requestId]. */
class CaptureError(val requestId: Int, val exception: CaptureException)
