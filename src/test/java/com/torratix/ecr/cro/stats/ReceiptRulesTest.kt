/*
 * Checks receipt rules through the model's providers, without any screen: numbering and its yearly
 * reset, line totals and VAT under discounts, split payments, storno and goods return, and product
 * actions. Before each test, openShift logs in, syncs the configuration through a fresh
 * ReceiptSeed and opens a shift, so receipts can be created and closed. Every provider call
 * reports completion through a callback, so each step sets a flag and idleMainUntil polls it
 * before the next step reads state. The seed's single 25 % gross-based VAT makes a line's VAT a
 * fifth of its gross: 20.00 gross holds 4.00 VAT.
 */
package com.torratix.ecr.cro.stats

import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity.Companion.ReceiptType
import com.torratix.ecrmodel.entity.settings.SettingsEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128
import java.math.BigDecimal
import java.text.SimpleDateFormat

/** The receipt rules the cash register and the statistics rest on, through the program's receipt provider. */
class ReceiptRulesTest : ProgramTest() {
    /**
     * Rebuilt before every test, so its VAT and payment methods come from the configuration synced
     * for that test.
     */
    private lateinit var seed: ReceiptSeed

    /**
     * Login comes first, then the seed syncs the config, then the shift opens; openShift answers
     * only through its callback, so the flag keeps the tests from running before the shift is
     * open.
     */
    @Before
    fun openShift() {
        StartTestSupport.logIn()
        seed = ReceiptSeed()
        var opened = false
        model.cashRegisterService.openShift { _, _ -> opened = true }
        idleMainUntil { opened }
    }

    /**
     * Reads the stored total; setScale(2) without a rounding mode throws if the total has nonzero
     * digits past the second decimal, so 32.25 passes while 32.255 would fail the test.
     */
    private fun total(receipt: EntityId) = model.receiptProvider[receipt]!!.total.setScale(2)
    /**
     * Sums the VAT of every journal entry on every line; a line without VAT entries adds nothing.
     * The sum is rounded half up to cents, so 30.00 gross at 25 % gives 6.00.
     */
    private fun vat(receipt: EntityId) = model.receiptLineProvider.find(receipt)
        .flatMap { it.journalEntryVats.orEmpty() }.fold(BigDecimal.ZERO) { sum, v -> sum + v.total }.setScale(2, java.math.RoundingMode.HALF_UP)

    @Test
    fun closedReceiptsAreNumberedPerYearAndTrainingReceiptsApart() {
        // CroApplication gives the provider its builder with the yearly reset when the config names none
        val builder = model.receiptProvider.receiptNumberBuilder
        assertEquals(ReceiptNumberBuilder.ResetPeriod.YEARLY, builder.resetPeriod)
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // A mid-year instant maps back to the start of its calendar year, and the year's last
        // minute maps forward to the start of the next one; this is what makes the running number
        // count per year.
        assertEquals(day.parse("2026-01-01 00:00"), builder.getLastResetDate(day.parse("2026-06-10 12:00")))
        assertEquals(day.parse("2027-01-01 00:00"), builder.getNextResetDate(day.parse("2026-12-31 23:59")))

        // Both receipts are paid in full in cash, so each is closed and gets a closed receipt
        // number.
        val first = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        val second = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        // The part after the first slash is the establishment mark and the device mark synced by
        // the seed; only the running number in front of it changes.
        assertEquals("PP1/1", model.receiptProvider[first]!!.closedReceiptNumber!!.substringAfter('/'))
        // The storage may already hold receipts of earlier tests, so the check is the step of one
        // between consecutive closes, not absolute numbers.
        assertEquals(sequence(first) + 1, sequence(second))

        fun training(on: Boolean) {
            var done = false
            // Writes back the last settings, or defaults when none exist, with only the training
            // flag changed, then waits for the update callback.
            model.settingsProvider.updateSettings(model.settingsProvider.findLastSettings() ?: SettingsEntity(), trainingMode = on) { _, _ -> done = true }
            idleMainUntil { done }
        }
        // training receipts run their own sequence; the real one goes on after them
        training(true)
        val trainingReceipt = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        // The training receipt has type TRAINING, its own running number 1 and the same
        // establishment and device marks.
        assertEquals(ReceiptType.TRAINING to "1/PP1/1", model.receiptProvider[trainingReceipt]!!.let { it.receiptType to it.closedReceiptNumber })
        training(false)
        val third = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        // The third number follows the second directly, so the training receipt took nothing from
        // the real sequence.
        assertEquals(sequence(second) + 1, sequence(third))
    }

    @Test
    fun totalsAndVatFollowTheLinesAndTheirDiscounts() {
        val receipt = seed.newReceipt()
        // Two at 10.00 make 20.00 gross; 25 % VAT inside a gross price is 20.00 × 0.25 / 1.25 =
        // 4.00.
        seed.addItem(receipt, "Sok", "10.00", "2")
        assertEquals(BigDecimal("20.00"), total(receipt))
        assertEquals(BigDecimal("4.00"), vat(receipt))
        // the same item again joins its line
        seed.addItem(receipt, "Sok", "10.00")
        // stripTrailingZeros lets 3 match whatever scale the stored quantity has; a single line of
        // 3 shows the second add merged into the first line.
        assertEquals(listOf(BigDecimal("3")), model.receiptLineProvider.find(receipt).map { it.journalEntryItem?.quantity?.stripTrailingZeros() })
        assertEquals(BigDecimal("30.00"), total(receipt))
        assertEquals(BigDecimal("6.00"), vat(receipt))
        // a line with a percent discount (a fraction, as the discount dialog hands it on) counts at its discounted price
        var added = false
        // 2.50 less 10 % is 2.25, so the total becomes 30.00 + 2.25 = 32.25 and the VAT 32.25 / 5
        // = 6.45.
        model.receiptProvider.addItem(receipt, "Kava", BigDecimal.ONE, BigDecimal("2.50"), listOf(seed.vat), percentDiscount = BigDecimal("0.10")) { added = true }
        idleMainUntil { added }
        assertEquals(BigDecimal("32.25"), total(receipt))
        assertEquals(BigDecimal("6.45"), vat(receipt))
        // an amount discount is booked net of its VAT, as the percent discount is: -0.50 gross is -0.40
        added = false
        model.receiptProvider.addItem(receipt, "Čaj", BigDecimal.ONE, BigDecimal("2.50"), listOf(seed.vat), amountDiscount = BigDecimal("0.50")) { added = true }
        idleMainUntil { added }
        // 2.50 less 0.50 is 2.00, so the total is 32.25 + 2.00 = 34.25.
        assertEquals(BigDecimal("34.25"), total(receipt))
        // Discounts are kept net: the percent discount's 0.25 gross is 0.20 net, and the amount
        // discount's 0.50 gross is 0.40 net, together -0.60.
        assertEquals(BigDecimal("-0.60"), model.receiptProvider[receipt]!!.discounts!!.setScale(2, java.math.RoundingMode.HALF_UP))
    }

    @Test
    fun splitPaymentsCloseOnlyWhenTheyCoverTheTotal() {
        val receipt = seed.newReceipt()
        // The total is 12.00, and only 5.00 of it is paid before the close attempt.
        seed.addItem(receipt, "Ručak", "12.00")
        seed.pay(receipt, seed.cash, "5.00")
        var error: Error? = null
        var done = false
        // A refused close arrives as an error in the callback, not as an exception; the longer
        // wait covers the close path.
        model.receiptProvider.close(receipt, model.userService.currentUser!!, "EUR") { error = it; done = true }
        idleMainUntil(30_000) { done }
        // an underpaid receipt stays open and its payment is handed back
        assertTrue("$error", error != null && error !is FiscalizationWarning)
        assertTrue(model.receiptProvider[receipt]!!.closed != true)
        // After the refused close no payment stays unreturned, so the test pays the full 12.00
        // again, as 5.00 cash plus 7.00 card.
        assertEquals(emptyList<Any>(), model.receiptProvider.getUnreturnedPayments(receipt))
        seed.pay(receipt, seed.cash, "5.00")
        seed.pay(receipt, seed.card, "7.00")
        seed.close(receipt)
        // Both payments of the closed receipt remain unreturned, in the order they were added.
        assertEquals(listOf(BigDecimal("5.00"), BigDecimal("7.00")), model.receiptProvider.getUnreturnedPayments(receipt).map { it.rate?.setScale(2) })
        assertTrue(model.receiptProvider[receipt]!!.closed == true)
    }

    @Test
    fun aClosedReceiptIsCancelledOnceByItsStornoAndReturnsGoods() {
        val sold = seed.closeReceipt(listOf("Sok" to "4.00", "Kava" to "2.50"), listOf(seed.card to "6.50"))
        // Each call cancels the same sold receipt and returns the callback's error and storno id;
        // waiting for result to be non-null holds until the callback has run.
        fun cancel(): Pair<Error?, EntityId?> {
            var result: Pair<Error?, EntityId?>? = null
            model.receiptProvider.cancelClosedReceiptCro(sold) { error, id -> result = error to id }
            idleMainUntil(30_000) { result != null }
            return result!!
        }
        val (error, stornoId) = cancel()
        // A FiscalizationWarning still counts as success here, as it does in ReceiptSeed.close.
        assertTrue("$error", error == null || error is FiscalizationWarning)
        val storno = model.receiptProvider[stornoId!!]!!
        assertEquals(sold, storno.cancelsReceiptId)
        // The storno mirrors the sold receipt negated: 4.00 + 2.50 = 6.50 becomes -6.50, and its
        // one payment is -6.50.
        assertEquals(BigDecimal("-6.50"), storno.total.setScale(2))
        assertEquals(listOf(BigDecimal("-6.50")), model.receiptProvider.getPayments(stornoId).map { it.rate?.setScale(2) })
        // a second cancel of the same receipt is refused
        assertNotNull(cancel().first)

        val kept = seed.closeReceipt(listOf("Sok" to "4.00", "Kava" to "2.50"), listOf(seed.cash to "6.50"))
        // first throws if no line is described "Sok", so this lookup also checks that the line was
        // stored.
        val juice = model.receiptLineProvider.find(kept).first { it.description == "Sok" }
        var returned: EntityId? = null
        // the return screen hands over the returned quantity negated
        model.receiptProvider.createReturnGoodsOrder(mapOf(juice to Pair(BigDecimal("-1"), BigDecimal.ZERO))) { id, e -> assertEquals(null, e); returned = id }
        // The wait holds until the order has lines, so the total read below includes the returned
        // line.
        idleMainUntil(30_000) { returned != null && model.receiptLineProvider.find(returned!!).isNotEmpty() }
        val order = model.receiptProvider[returned!!]!!
        // One juice at 4.00 returned gives an order total of -4.00, linked back to the kept
        // receipt.
        assertEquals(kept to BigDecimal("-4.00"), order.returnsGoodsFromId to order.total.setScale(2))
        assertTrue(model.receiptProvider.receiptWithReturnedGoodsExists(kept))
        var refused: Error? = null
        // An empty map returns no goods; the call must still answer with an error, and the wait
        // ends only when that error arrives.
        model.receiptProvider.createReturnGoodsOrder(emptyMap()) { _, e -> refused = e }
        idleMainUntil { refused != null }
    }

    /** A product Pizza at 10.00 in the catalog, added to [receipt] in a line of [quantity]. */
    private fun pizza(receipt: EntityId, quantity: String): EntityId = EntityId().also { pizzaId ->
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, Binary(pizzaId.toByteArray()), Document(CatalogItemAdapter.FNName, "Pizza")
            .append(CatalogItemAdapter.FNType, 2).append(CatalogItemAdapter.FNPrice, Decimal128(BigDecimal("10.00")))
            .append(CatalogItemAdapter.FNPriceWithFees, Decimal128(BigDecimal("10.00"))).append(CatalogItemAdapter.FNVatId, listOf(seed.vat.id)))
        // The catalog document written above is looked up by the same id; the !! fails the test if
        // getProductById does not find it. The id is returned so that tests can attach actions to
        // the product.
        var added = false
        model.receiptProvider.addProduct(receipt, model.productProvider.getProductById(pizzaId)!!, BigDecimal(quantity)) { added = true }
        idleMainUntil { added }
    }

    @Test
    fun aFixedAmountOffEachPieceWinsOverASmallerPercentageOnTheLine() {
        // a product at 10.00 with two of its actions: 2.00 off each piece, and 10 % off
        val receipt = seed.newReceipt()
        val pizzaId = pizza(receipt, "3")
        // Both actions belong to the same product; the percentage is given as a fraction, 0.10 for
        // 10 %.
        listOf(ActionType.FIXED_AMOUNT_ACTION to "2.00", ActionType.PERCENTAGE_ACTION to "0.10").forEach { (type, amount) ->
            var saved = false
            model.actionProvider.add("Akcija", true, BigDecimal(amount), type, productId = pizzaId) { _, _ -> saved = true }
            idleMainUntil { saved }
        }
        // three pieces: 6.00 off beats 3.00 off
        ActionChecker(model, null).checkActions(model.receiptProvider[receipt]!!)
        // The actions are applied asynchronously, so the wait ends when the total leaves its
        // undiscounted 30.00. 3 × (10.00 − 2.00) = 24.00 is expected, not 30.00 × 0.9 = 27.00.
        idleMainUntil { total(receipt) != BigDecimal("30.00") }
        assertEquals(BigDecimal("24.00"), total(receipt))
    }

    @Test
    fun aPartnersActionLeavesItsLineForAnotherPartnerAndAHandGivenDiscountStays() {
        // Pizza at 10.00 with 10 % off for the partner Ana, and Kava at 2.50 with 10 % given by hand
        val receipt = seed.newReceipt()
        // One Pizza at 10.00 plus Kava at 2.25 after its hand-given 10 %.
        val pizzaId = pizza(receipt, "1")
        var added = false
        model.receiptProvider.addItem(receipt, "Kava", BigDecimal.ONE, BigDecimal("2.50"), listOf(seed.vat), percentDiscount = BigDecimal("0.10")) { added = true }
        idleMainUntil { added }
        // A fresh id is used as the partner, and the action is keyed to it through partnerId.
        val ana = EntityId()
        var saved = false
        model.actionProvider.add("Akcija", true, BigDecimal("0.10"), ActionType.PERCENTAGE_ACTION, productId = pizzaId, partnerId = ana) { _, _ -> saved = true }
        idleMainUntil { saved }
        // the partner is chosen on the receipt, and the actions are checked again, as the order screen does
        fun choose(partner: EntityId) {
            var chosen = false
            // Sets the partner on the receipt under the name "Kupac" and leaves the other fields
            // null; the actions are checked again only after the callback confirms the update.
            model.receiptProvider.updatePartnerToReceipt(receipt, partner, "Kupac", null, null, null, null, null, true) { chosen = true }
            idleMainUntil { chosen }
            ActionChecker(model, null).checkActions(model.receiptProvider[receipt]!!)
        }
        choose(ana)
        // 10.00 × 0.9 = 9.00, plus 2.25, gives 11.25.
        assertEquals(BigDecimal("11.25"), total(receipt))
        // another partner: Pizza is back at its price, Kava keeps its discount
        choose(EntityId())
        // 10.00 plus 2.25 gives 12.25: the partner's action came off, and the hand-given discount
        // on Kava stayed.
        assertEquals(BigDecimal("12.25"), total(receipt))
    }
}
