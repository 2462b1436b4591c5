/*
 * Holds the settings of one configuration, including its limits, its timeout and its cancelling,
 * closure report and closing question lists.
 */
package com.elririo.voice.models

import java.util.ArrayList

class Configuration {
    var displayName: String ="New Configuration"
    var location: String=""
    /**
     * The coordinates, limits and id below have fixed defaults that apply until they are
     * overwritten.
     */
    var latitude: Double =13.018977
    var longitude: Double  =80.199624
    var distanceCoverage: Int = 20
    var alertLimit: Int = 0
    var distance: Double = 0.0
    var broadcastingLimit :Int = 213
    var isCustom: Boolean = false
    var isActive: Boolean = true
    var isDeleted: Boolean =  false
    var volunteerLimit: Int = 3
    var incidentTimeout: Int =0
    var id: Int = 3
    /**
     * Cancelling reasons use an ArrayList, while the other two question lists are arrays.
     */
    var configurationCancellingReason: ArrayList<ConfigurationCancellingReason> = ArrayList<ConfigurationCancellingReason>()
    var configurationClosureReportQuestion: Array<ConfigurationClosureReportQuestion> = emptyArray()
    var configurationClosingQuestion: Array<ConfigurationClosingQuestion> = emptyArray()
}
