// Stand-in for Flutter's method channel classes (the host is not served here): only the members
// that this plugin calls. Flutter encodes each call into bytes for the Dart side; this stand-in
// hands the channel name, method and arguments to the messenger as they are.
package io.flutter.plugin.common

fun interface BinaryMessenger {
    fun send(channel: String, method: String, arguments: Any?)
}

interface MessageCodec<T>

/**
 * It encodes nothing, whereas Flutter's codec writes values to bytes.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
