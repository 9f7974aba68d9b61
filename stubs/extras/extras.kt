// Stand-in for extras: the PMT reader holder.
package extras

import ts.TsExtractor

/** Reads the program map table of program [pid] for [extractor]. */
class PmtReader(val extractor: TsExtractor, val pid: Int)
