package au.com.melmeren.point.background

/** Watches the network while started. */
internal interface NetworkListener {
    fun startListening()
    fun stopListening()
}
