// Stand-in for the data source layer; media3's DefaultDataSource does the reading.
package datasource

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource

interface DataSourceFactory {
    fun createDataSource(): DataSource?
}

/** Reads file, asset and content URIs locally and hands other schemes to [upstream]. */
class ContextDataSource(context: Context, upstream: DataSource) : DataSource by DefaultDataSource(context, upstream)
