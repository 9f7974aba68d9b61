package camera.bridge

import androidx.media3.common.util.Consumer

/** Where capture errors go. */
class ErrorCallbacks(val errorListener: Consumer<Any?>)
