package camera.bridge

/** A capture request in processing; its first stage id tags the next image under [tagKey]. */
class ProcessingRequest(val requestId: Int, val tagKey: String, val stageIds: List<Int>)
