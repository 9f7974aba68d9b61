// Stand-in for the dual-surface processing edge.
package dual

import processing.SurfaceEdge
import processing.SurfaceProcessor

class DualSurfaceEdge(processor: SurfaceProcessor) : SurfaceEdge(processor)
