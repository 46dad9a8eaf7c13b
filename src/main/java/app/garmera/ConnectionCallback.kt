package app.garmera

/**
 * Told whether the connection to the health platform (GarmeRaClient.connect) succeeded.
 */
interface ConnectionCallback {

    fun connectionSuccessful()

    fun connectionFailed()
}
