// Stand-in for kotlin.internal.jdk7.JDK7PlatformImplementations.ReflectSdkVersion (package-private), used only by
// AppUtils's library copies, not by the app itself.
package platform

object SdkVersion {
    val value: Int? = android.os.Build.VERSION.SDK_INT
}
