package au.com.melmeren.application.model.point

/**
 * Client details sent with a rules request. Nothing fills it yet.
 */
class ClientData
