package com.branevik.androidconnector.models

/**
 * One status of the recorder's service, as the receiver hands it to its callback.
 */
data class ScreenRecorderStatusData(val status: ScreenRecorderStatus)
