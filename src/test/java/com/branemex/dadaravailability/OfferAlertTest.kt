/*
 * Tests offer alerts. Offers pushed over the socket show as notifications next to the foreground
 * one. dismissOfferAlert removes one offer by its id, or all offers of a request, and with no
 * valid id it starts no service.
 */
package com.branemex.dadaravailability

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test

class OfferAlertTest : BackendHarness() {
  private fun titles() = host.notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }.sortedBy { it }

  @Test
  fun dismissOfferAlertRemovesAnOfferOrEveryOfferOfARequest() {
    host.call("start", backend.options())
    // Queued packets reach the socket on its next long-poll.
    backend.push.add("""42["dadar:offer",{"offer_id":7,"request_id":42,"title":"Offer 7"}]""")
    backend.push.add("""42["dadar:offer",{"offer_id":8,"request_id":42}]""")
    // 3 is the foreground notification plus the two offers.
    host.runUntil { host.notifications().size == 3 }
    assertEquals(listOf("Dadar", "New offer", "Offer 7"), titles())
    assertEquals(true, host.call("dismissOfferAlert", mapOf("offerId" to 7.0)))
    assertEquals(listOf("Dadar", "New offer"), titles())
    host.call("dismissOfferAlert", mapOf("requestId" to 42.0))
    assertEquals(listOf("Dadar"), titles())
    val sent = host.started.size
    // Neither id is usable, so the call returns false and no Intent is sent.
    assertEquals(false, host.call("dismissOfferAlert", mapOf("offerId" to 0.0, "requestId" to -1.0)))
    assertEquals(sent, host.started.size)
  }
}
