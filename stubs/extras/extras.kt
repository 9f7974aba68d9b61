// Stand-in for extras: the HTTP upstream factory (media3's DefaultHttpDataSource) and the PMT reader holder.
package extras

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import ts.TsExtractor

class HttpSourceFactory(val kind: Int) {
    fun createDataSource(): DataSource = DefaultHttpDataSource.Factory().createDataSource()
}

/** Reads the program map table of program [pid] for [extractor]. */
class PmtReader(val extractor: TsExtractor, val pid: Int)
