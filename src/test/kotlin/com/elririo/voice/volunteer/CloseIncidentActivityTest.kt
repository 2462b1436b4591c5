/*
 * Files a closure report through the API and checks how CloseIncidentActivity lays it out, and
 * that a failed fetch shows the general message. The screen starts with the incidentId extra and
 * fills closureRl with two TextViews per question, the numbered question followed by its answer,
 * so two questions give four children.
 */
package com.elririo.voice.volunteer

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.elririo.voice.AppTest
import com.elririo.voice.R
import com.elririo.voice.incident.acceptedAlert
import com.elririo.voice.incident.api
import com.elririo.voice.incident.setStatus
import com.elririo.voice.models.ClosingAns
import com.elririo.voice.models.ClosureRequest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The closure report's questions and answers, opened by View Feedback with the incidentId extra. */
class CloseIncidentActivityTest : AppTest() {

    @Test
    fun feedbackListsEachQuestionWithItsAnswerOrNA() {
        val alert = acceptedAlert("94000031", 2, 79.0)
        // The creator closes the alert first, then files the report with its own token.
        setStatus(alert.creator, alert.id, "Closed")
        api.sendClosureReport(ClosureRequest().apply {
            incidentId = alert.id
            closingQuestions = arrayListOf(ClosingAns().apply { configurationClosingId = "1"; response = "Carried to the clinic" },
                ClosingAns().apply { configurationClosingId = "2" })
        }, alert.creator).execute()
        val a = launch(CloseIncidentActivity::class.java, Intent(app, CloseIncidentActivity::class.java).putExtra("incidentId", alert.id)).get()
        val rows = a.findViewById<LinearLayout>(R.id.closureRl)
        waitFor("the answers") { rows.childCount == 4 }
        assertEquals(listOf("1) What help was given?:", "Carried to the clinic", "2) How long did it take to reach the place?:", "N/A"),
            (0 until 4).map { (rows.getChildAt(it) as TextView).text.toString() })
    }

    /** A gateway's error page in place of the answers shows the general message. */
    @Test
    fun aGatewayErrorPageShowsTheGeneralMessage() {
        signIn("9400003201", "Meera Das")
        // No alert is created in this test, and the error page answers the closureResponse path
        // for id 78.
        server.gatewayError("api/incident/78/closureResponse")
        val a = launch(CloseIncidentActivity::class.java, Intent(app, CloseIncidentActivity::class.java).putExtra("incidentId", 78)).get()
        assertEquals(a.getString(R.string.on_failure_message), waitForToast())
    }
}
