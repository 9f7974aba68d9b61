package camera.bridge

/** The processing node's [edge] and its capture [callbacks]. */
class ProcessingHolder(val edge: Any?, val callbacks: Any?)
