/*
 * Pairs the voice type and incident type lists, both of which start empty rather than null.
 */
package com.elririo.voice.models

import java.util.ArrayList

class AlertData {
    var voiceType :ArrayList<VoiceType> = ArrayList<VoiceType>()
    var incidentType : ArrayList<IncidentType> = ArrayList<IncidentType>()
}
