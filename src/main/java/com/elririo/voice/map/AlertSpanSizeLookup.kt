/*
 * Tells a GridLayoutManager how many of the grid's columns each incident-type cell spans.
 */
package com.elririo.voice.map

import androidx.recyclerview.widget.GridLayoutManager

import com.elririo.voice.models.IncidentType

/**
 * Span sizes of the two-column incident-type grid: with an odd count the last item takes the
 * whole row, every other item one column.
 */
class AlertSpanSizeLookup(val alertList: ArrayList<IncidentType>): GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // With 5 types, positions 0 to 3 return 1 and position 4, the last, returns 2. With 4
        // types every position returns 1.
        if (alertList.size % 2 != 0 && position == alertList.size - 1) {
            return 2
        }
        return 1
    }
}
