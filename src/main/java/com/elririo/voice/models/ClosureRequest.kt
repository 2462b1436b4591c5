/*
 * Sends the closing answers for one incident; the answer list starts empty.
 */
package com.elririo.voice.models

import java.util.ArrayList

class ClosureRequest
{
    var incidentId:Int=1
    var closingQuestions:ArrayList<ClosingAns> = ArrayList<ClosingAns>()

}
