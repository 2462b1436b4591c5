/*
 * Groups challenge name, session and challenge responses, with the name preset to
 * CUSTOM_CHALLENGE.
 */
package com.elririo.voice.models

class Params {
    var ChallengeName: String = "CUSTOM_CHALLENGE"
    var Session: String = ""
    var ChallengeResponses: ChallengeResponses = ChallengeResponses()
}
