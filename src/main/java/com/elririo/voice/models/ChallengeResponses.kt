/*
 * Answer fields named in upper and snake case, unlike the annotated ChallengeParameters.
 */
package com.elririo.voice.models

class ChallengeResponses {
    var USERNAME: String=""
    var ANSWER: String=""
    var phone_number: String=""
}
