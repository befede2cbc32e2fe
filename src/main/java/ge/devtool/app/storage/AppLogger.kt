package ge.devtool.app.storage

/** Writes the app's warnings to standard error. */
object AppLogger {

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("W/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
