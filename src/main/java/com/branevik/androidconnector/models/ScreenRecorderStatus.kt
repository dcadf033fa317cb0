/*
 * Defines five fixed status constants; reordering them changes each constant's ordinal.
 */
package com.branevik.androidconnector.models

enum class ScreenRecorderStatus {
    OnInitialized,
    OnStarted,
    OnStop,
    OnFail,
    OnReject
}
