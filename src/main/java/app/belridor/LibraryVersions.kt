package app.belridor

/** The latest version of each instrumentation library. */
data class LibraryVersions(
    val androidSdk: String,
    val androidInterceptor: String,
    val iosSdk: String,
    val iosInterceptor: String,
    val flutterSdk: String,
    val flutterInterceptor: String,
) {
    companion object {
        /** The fixed versions handed out until a lookup has succeeded. */
        fun defaults() = LibraryVersions(
            androidSdk = "1.4.0",
            androidInterceptor = "1.2.0",
            iosSdk = "1.3.0",
            iosInterceptor = "1.1.0",
            flutterSdk = "0.6.0",
            flutterInterceptor = "0.4.0",
        )
    }
}
