// Stand-in for precondition checks.
package preconditions

object Preconditions {
    @JvmStatic
    fun checkArgument(message: String?, condition: Boolean) {
        // A null message stays null here, whereas Guava's checkArgument would give the text
        // "null".
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun checkState(message: String?, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}
