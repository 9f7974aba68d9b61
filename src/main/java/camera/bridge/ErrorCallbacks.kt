package camera.bridge

import mediautil.Consumer

/** Where capture errors go. */
class ErrorCallbacks(val errorListener: Consumer)
