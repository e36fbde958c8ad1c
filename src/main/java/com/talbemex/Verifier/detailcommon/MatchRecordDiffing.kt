/*
 * Turns a session's match records into one AttributeDiff per attribute name, each listing the
 * distinct values seen for that name. Each value's AttributeValue is updated with the payload
 * string and state of every record holding that value. Every diff also carries the match's state
 * and all of the match's payload strings.
 */
package com.talbemex.Verifier.detailcommon

import com.talbemex.Verifier.data.model.HistorySession

/**
 * For example, records with (name, value) of (dob, X), (dob, X) and (dob, Y) give one diff for dob
 * with two values: X updated twice and Y updated once.
 */
fun HistorySession.getAttributeDiffList(): List<AttributeDiff> = match.matchRecords
            .groupBy { it.name }
            .map { recordsForAttribute ->
                AttributeDiff(
                        attr = recordsForAttribute.key,
                        values = recordsForAttribute.value
                                .groupingBy { it.value }
                                .aggregate { key, accumulator: AttributeValue?, element, first ->
                                    // one AttributeValue per distinct value, updated with every record holding it
                                    if (first) {
                                        AttributeValue(key).also {
                                            it.update(element.payload.payloadString, element.state)
                                        }
                                    } else {
                                        accumulator?.also {
                                            it.update(element.payload.payloadString, element.state)
                                        }
                                    }
                                }.values.filterNotNull().toMutableList(),
                        matchStatus = match.matchState,
                        codes =  match.payloads.map { it.payload.payloadString }
                )
            }
