package mitador

/** SDK version. */
object SdkVersion {
    /**
     * On the JVM this is a plain static field, and it can be reassigned.
     */
    @JvmField
    var version: String = "2.2.1"
}
