package ge.devtool.app.storage

import java.io.File

/** Where the app keeps its files, under the user's home. */
object AppPaths {

    /** The app's cache folder. It may not exist before the first write. */
    val cacheDir: File get() = File(System.getProperty("user.home"), ".devtool/cache")
}
