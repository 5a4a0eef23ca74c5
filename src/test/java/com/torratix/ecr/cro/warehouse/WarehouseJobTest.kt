/*
 * Drives the warehouse section's operations tab: the incoming receipt, write-off, inventory and
 * transformation dialogs. Each test checks the stock that the saved documents leave behind.
 * Products and their tracked stock are written straight into storage with replayData, starting at
 * zero. UI steps are done by tapping views or calling their listeners directly, and each step
 * waits for the next fragment to show through awaitShown. stockOf reads the stock back through the
 * stock provider. A separate test builds a synced incoming receipt in storage and checks the
 * values the book of goods report gives its lines.
 */
package com.torratix.ecr.cro.warehouse

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.operations.WarehouseOperationsTabFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragment
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.formatters.NumberFormatter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecr.cro.screenSettings.partners.PartnersDialogFragmentCro
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import java.util.Date
import com.torratix.ecr.cro.screenWarehouse.inventory.InventoryDialogFragmentCro
import com.torratix.ecr.cro.screenWarehouse.inventory.InventoryFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryItemsDataTable
import android.app.AlertDialog
import org.robolectric.shadows.ShadowAlertDialog
import com.torratix.ecr.cro.screenWarehouse.writeoffgoods.WriteOffGoodsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.transform.TransformFragmentCro
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.stock.StockAdapter
import com.torratix.ecrmodel.user.RoleManager
import org.bson.Document
import org.bson.types.Decimal128
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

/** Warehouse documents from the warehouse section's operations tab: each one changes the stock of its products. */
class WarehouseJobTest : ProgramTest() {
    /** A product and its tracked stock, as the back office syncs the catalog and the stock. */
    private fun seedProduct(name: String, price: String, group: EntityId? = null): EntityId {
        // A catalog entry with a Decimal128 price and, when given, a group id. Below it comes a
        // stock record for the product that starts at zero and is tracked. Only the product id is
        // returned.
        val id = EntityId()
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, id.toByteArray(),
            Document("type", 2).append("name", name).append("price", Decimal128(BigDecimal(price))).append("deleted", false)
                .apply { group?.let { append("groupId", it.toByteArray()) } })
        val stockId = EntityId()
        model.storageService.replayData(StockAdapter.COLLECTION, stockId.toByteArray(),
            Document("productId", id.toByteArray()).append("amount", Decimal128(BigDecimal.ZERO)).append("isStockTracked", true))
        return id
    }

    /**
     * The synced user as the back office names an administrator's role ("admin", RoleManager.ADMIN), logged in again:
     * StartTestSupport syncs "ADMIN", a role the program does not know, which gets no warehouse permission.
     */
    private fun stockOf(productId: EntityId): String {
        // The provider answers through a callback, so its result is collected here and the method
        // waits for done.
        var amount: BigDecimal? = null
        var done = false
        model.stockProvider.getStockByProductId(productId) { amount = it?.amount; done = true }
        idleMainUntil { done }
        // amount!! throws if the product has no stock record. stripTrailingZeros then
        // toPlainString turns 10.000 into "10" rather than "1E+1", and -2.00 into "-2".
        return amount!!.stripTrailingZeros().toPlainString()
    }

    /**
     * fm is a lambda so the fragment manager is read again on every poll.
     */
    private inline fun <reified T : Fragment> awaitShown(crossinline fm: () -> FragmentManager, prefix: String): T {
        var found: T? = null
        idleMainUntil {
            // A null tag counts as empty, and an empty prefix matches every tag. The fragment must
            // also have its view.
            found = fm().fragments.firstOrNull { it is T && (it.tag ?: "").startsWith(prefix) && it.view != null } as T?
            found != null
        }
        return found!!
    }

    private fun operationsTab(activity: MainActivityCro): WarehouseOperationsTabFragmentCro {
        // Opens the warehouse screen, then navigates to the incoming receipt screen. The
        // operations tab is a child of the warehouse fragment.
        activity.findViewById<View>(R.id.warehouseMenuButton).performClick()
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? WarehouseFragmentCro)?.view != null }
        activity.navigator.navigateTo(WarehouseFragment.SCREEN_INCOMING_RECEIPT)
        val warehouse = StartTestSupport.shownFragment(activity) as WarehouseFragmentCro
        var tab: WarehouseOperationsTabFragmentCro? = null
        idleMainUntil {
            tab = warehouse.childFragmentManager.fragments.firstOrNull { it is WarehouseOperationsTabFragmentCro } as WarehouseOperationsTabFragmentCro?
            tab?.view != null
        }
        return tab!!
    }

    /** Picks an entry (a product, the Supplier field's "+") in a dialog's whisperer, as a tap on it in the drop-down does. */
    private fun pickProduct(dialog: Fragment, name: String, field: Int = R.id.chooseItem) {
        val choose = dialog.requireView().findViewById<AutoCompleteTextView>(field)
        // The drop-down's adapter fills asynchronously, so the wait lasts until it has entries.
        idleMainUntil { choose.adapter != null && choose.adapter.count > 0 }
        // A throwaway ListView serves as the AdapterView the click listener expects, backed by the
        // drop-down's own adapter.
        val list = ListView(dialog.requireContext()).apply { adapter = choose.adapter }
        // Matches the first entry whose text contains the name. first() throws if nothing matches.
        val position = (0 until choose.adapter.count).first { choose.adapter.getItem(it).toString().contains(name) }
        choose.onItemClickListener.onItemClick(list, null, position, 0)
    }

    private fun type(dialog: Fragment, field: Int, keys: String) {
        val edit = dialog.requireView().findViewById<EditText>(field)
        // Appends one character at a time, as typing does, so text watchers see each key.
        keys.forEach { edit.append(it.toString()) }
    }

    /** A button's word and a field's hint (its TextInputLayout's where it has one), as a user reads them. */
    private fun words(screen: Fragment, button: Int, field: Int) = screen.requireView().run {
        "${findViewById<TextView>(button).text}/${findViewById<View>(field).let { (it as? TextInputLayout)?.hint ?: (it as TextView).hint }}"
    }

    /** Adds a product with a quantity through the document dialog's item dialog. */
    private fun addItem(document: DialogFragment, itemTag: String, product: String, quantity: String) {
        document.requireView().findViewById<View>(R.id.addNewItem).performClick()
        val item = awaitShown<DialogFragment>({ document.parentFragmentManager }, itemTag)
        // The item dialog's Cancel button and Quantity hint are checked each time it opens.
        assertEquals("Cancel/Quantity", words(item, R.id.cancelAddItem, R.id.itemQuantity))
        pickProduct(item, product)
        type(item, R.id.itemQuantity, quantity)
        item.requireView().findViewById<View>(R.id.confirmAddItem).performClick()
        // The item dialog dismissing itself shows that the line was accepted.
        idleMainUntil { item.view == null }
    }

    /** Taps the operations tab's inner tab with that title and waits for its screen. */
    private inline fun <reified T : Fragment> openTab(tab: WarehouseOperationsTabFragmentCro, title: Int): T {
        val tabs = tab.requireView().findViewById<TabLayout>(R.id.innerTabLayout)
        val name = tab.getString(title)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == name }.select()
        // An empty prefix takes the first child fragment of type T that has a view.
        return awaitShown({ tab.childFragmentManager }, "")
    }

    @Test
    fun receiptWriteOffAndInventoryChangeTheStock() {
        val activity = StartTestSupport.startMain()
        val apple = seedProduct("Apple", "1.20")
        val pear = seedProduct("Pear", "2.50")
        val tab = operationsTab(activity)
        // The incoming receipt screen shows first, because operationsTab navigated to it.
        val receipts = awaitShown<IncomingReceiptFragmentCro>({ tab.childFragmentManager }, "")
        assertEquals("Filter/Partner", words(receipts, R.id.filterDropDown, R.id.partnerPickerIncomingReceipt))
        receipts.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val receipt = awaitShown<DialogFragment>({ receipts.parentFragmentManager }, "IncomingReceiptFragmentIncomingReceiptDialog")
        assertEquals("Add item/Supplier", words(receipt, R.id.addNewItem, R.id.partnerInputLayout))
        receipt.requireView().findViewById<EditText>(R.id.warehouseDocumentName).setText("R-1")
        // the Supplier field's "+" opens a new partner over the receipt; the supplier made there comes back into the field
        pickProduct(receipt, "+", R.id.partnerPicker)
        val supplier = awaitShown<PartnersDialogFragmentCro>({ receipt.parentFragmentManager }, "PartnersFragmentPartnersDialogFragment")
        supplier.requireView().findViewById<View>(R.id.supplier).performClick()
        supplier.requireView().findViewById<EditText>(R.id.nameText).setText("Voćar")
        supplier.requireView().findViewById<EditText>(R.id.companyIdText).setText("12345678903")
        val clientTypes = supplier.requireView().findViewById<View>(R.id.clientTypeSpinner).findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
        // Picks the residential client type by its enum position, as the drop-down lists the types
        // in enum order.
        clientTypes.onItemClickListener.onItemClick(null, null, ClientType.values().indexOf(ClientType.RESIDENTIAL), 0)
        supplier.requireView().findViewById<View>(R.id.confirmButton).performClick()
        idleMainUntil { supplier.view == null }
        // The supplier made in the partner dialog must be filled into the receipt's field.
        assertEquals("Voćar", receipt.requireView().findViewById<TextView>(R.id.partnerPicker).text.toString())
        addItem(receipt, "IncomingReceiptDialogAddWarehouseItemDialogFragment", "Apple", "10")
        addItem(receipt, "IncomingReceiptDialogAddWarehouseItemDialogFragment", "Pear", "4")
        // a line reads its product, quantity, prices and margin, with its actions button (Edit, Delete); the numbers as
        // the program's formatter writes them (the JVM's DecimalFormat reads a digit pattern otherwise than a device's)
        val rows = receipt.requireView().findViewById<DataTable<*>>(R.id.dataTableWarehouseDocumentItems).recyclerView!!
        // Measures and lays out the table at a fixed size, so its first row exists and holds its
        // texts.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1200, 800)
        // Formats numbers with the program's own formatter, so the expected texts match the row's.
        val number = { n: String -> NumberFormatter().formatNumberValue(BigDecimal(n)) }
        // The selling price 1.20 is the seeded catalog price.
        assertEquals(listOf("Apple", number("10"), "0,00", number("1.20"), "0,00", "⋮"), StartTestSupport.visibleTexts(rows.getChildAt(0)))
        receipt.requireView().findViewById<View>(R.id.saveButton).performClick()
        // Saving writes the stock asynchronously. The wait lasts until the last line's product has
        // changed.
        idleMainUntil { stockOf(pear) != "0" }
        assertEquals("10", stockOf(apple))
        assertEquals("4", stockOf(pear))
        assertEquals("Voćar", WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.INCOMING_RECEIPT)
            .first { it.warehouseDocumentNumber == "R-1" }.supplierName)

        val writeOffs = openTab<WriteOffGoodsFragmentCro>(tab, R.string.write_off_title)
        writeOffs.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val writeOff = awaitShown<DialogFragment>({ writeOffs.parentFragmentManager }, "WriteOffGoodsFragmentWriteOffGoodsDialog")
        assertEquals("Cancel/Time", words(writeOff, R.id.cancelButton, R.id.warehouseDocumentTime))
        addItem(writeOff, "WriteOffGoodsDialogAddWarehouseItemDialogFragment", "Apple", "3")
        writeOff.requireView().findViewById<View>(R.id.saveButton).performClick()
        idleMainUntil { stockOf(apple) != "10" }
        // 10 apples received, less 3 written off, leaves 7. The pears are untouched.
        assertEquals("7", stockOf(apple))
        assertEquals("4", stockOf(pear))

        val inventories = openTab<InventoryFragmentCro>(tab, R.string.inventory_title)
        inventories.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val header = awaitShown<DialogFragment>({ inventories.parentFragmentManager }, "InventoryFragmentWarehouseDocumentHeaderFragmentCro")
        assertEquals("Continue/Note", words(header, R.id.continueButton, R.id.warehouseDocumentNote))
        header.requireView().findViewById<EditText>(R.id.warehouseDocumentName).setText("I-1")
        header.requireView().findViewById<View>(R.id.continueButton).performClick()
        val inventory = awaitShown<InventoryDialogFragmentCro>({ header.parentFragmentManager }, "WarehouseDocumentHeaderFragmentInventoryDialogFragment")
        assertEquals("Draft/Warehouse", words(inventory, R.id.draftButton, R.id.warehouseInputLayout))
        val lines = inventory.requireView().findViewById<InventoryItemsDataTable>(R.id.dataTableWarehouseDocumentItems)
        // The new inventory lists every tracked product, so both lines are there.
        idleMainUntil { lines.adapter?.itemCount == 2 }
        // the line's edit action: the counted quantity of pears is 9
        lines.primaryAction!!(lines, lines.adapter.currentList!!.first { it.productName == "Pear" })
        val count = awaitShown<DialogFragment>({ inventory.parentFragmentManager }, "InventoryDialogFragmentAddWarehouseItemDialogFragment")
        val quantity = count.requireView().findViewById<EditText>(R.id.itemQuantity)
        // Empties the prefilled field one character at a time from the end. length() is read once,
        // as the repeat count.
        repeat(quantity.length()) { quantity.text.delete(quantity.length() - 1, quantity.length()) }
        type(count, R.id.itemQuantity, "9")
        count.requireView().findViewById<View>(R.id.confirmAddItem).performClick()
        idleMainUntil { count.view == null }
        // Saving asks for a confirmation. Its positive button confirms.
        inventory.requireView().findViewById<View>(R.id.saveButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainUntil { stockOf(pear) != "4" }
        // The counted 9 replaces the 4 pears. The apples keep 7.
        assertEquals("9", stockOf(pear))
        assertEquals("7", stockOf(apple))

        // the transformation tab's "+": two apples become one pear
        val transforms = openTab<TransformFragmentCro>(tab, R.string.transform_title)
        transforms.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val transform = awaitShown<DialogFragment>({ transforms.parentFragmentManager }, "TransformFragmentTransformDialog")
        assertEquals("Cancel/Name", words(transform, R.id.cancelButton, R.id.warehouseDocumentName))
        transform.requireView().findViewById<EditText>(R.id.warehouseDocumentName).setText("T-1")
        transform.requireView().findViewById<View>(R.id.addNewItem).performClick()
        val pair = awaitShown<DialogFragment>({ transform.parentFragmentManager }, "TransformDialogAddTransformItemDialogFragment")
        assertEquals("Cancel/From quantity", words(pair, R.id.cancelAddItem, R.id.itemTransformFromQuantity))
        pickProduct(pair, "Apple", R.id.chooseTransformItemFrom)
        pickProduct(pair, "Pear", R.id.chooseTransformItemTo)
        type(pair, R.id.itemTransformFromQuantity, "2")
        type(pair, R.id.itemTransformToQuantity, "1")
        pair.requireView().findViewById<View>(R.id.confirmAddItem).performClick()
        idleMainUntil { pair.view == null }
        transform.requireView().findViewById<View>(R.id.saveButton).performClick()
        // Two apples become one pear: the apples go from 7 to 5 and the pears from 9 to 10.
        idleMainUntil { stockOf(pear) != "9" }
        assertEquals("10", stockOf(pear))
        assertEquals("5", stockOf(apple))
    }

    /** Adds a transformation pair, so many apples become so many pears, through the transformation dialog's item dialog. */
    private fun addPair(transform: DialogFragment, apples: String, pears: String) {
        // Same steps as the pair added in the first test, with the quantities as parameters.
        transform.requireView().findViewById<View>(R.id.addNewItem).performClick()
        val pair = awaitShown<DialogFragment>({ transform.parentFragmentManager }, "TransformDialogAddTransformItemDialogFragment")
        pickProduct(pair, "Apple", R.id.chooseTransformItemFrom)
        pickProduct(pair, "Pear", R.id.chooseTransformItemTo)
        type(pair, R.id.itemTransformFromQuantity, apples)
        type(pair, R.id.itemTransformToQuantity, pears)
        pair.requireView().findViewById<View>(R.id.confirmAddItem).performClick()
        idleMainUntil { pair.view == null }
    }

    /** A saved transformation opened again from its row and given a second pair: the new pair moves the stock as the first did. */
    @Test
    fun aPairAddedToASavedTransformationMovesTheStock() {
        val activity = StartTestSupport.startMain()
        val apple = seedProduct("Apple", "1.20")
        val pear = seedProduct("Pear", "2.50")
        val transforms = openTab<TransformFragmentCro>(operationsTab(activity), R.string.transform_title)
        transforms.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val transform = awaitShown<DialogFragment>({ transforms.parentFragmentManager }, "TransformFragmentTransformDialog")
        transform.requireView().findViewById<EditText>(R.id.warehouseDocumentName).setText("T-1")
        addPair(transform, "2", "1")
        transform.requireView().findViewById<View>(R.id.saveButton).performClick()
        // Both products started at zero, so the first pair leaves the pears at 1 and the apples at
        // -2.
        idleMainUntil { transform.view == null && stockOf(pear) == "1" }
        assertEquals("-2", stockOf(apple))

        val rows = transforms.requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments)
        // Reopens the saved document through the table's primary action, as a tap on its row does.
        rows.primaryAction!!(rows, WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.TRANSFORMATION)
            .first { it.warehouseDocumentNumber == "T-1" })
        val edit = awaitShown<DialogFragment>({ transforms.parentFragmentManager }, "TransformFragmentTransformDialog")
        addPair(edit, "1", "1")
        edit.requireView().findViewById<View>(R.id.saveButton).performClick()
        // Waits until both products have moved away from their values after the first save.
        idleMainUntil { edit.view == null && stockOf(apple) != "-2" && stockOf(pear) != "1" }
        // Only the new pair moves the stock: the apples go from -2 to -3 and the pears from 1 to
        // 2. The first pair is not applied again.
        assertEquals("-3", stockOf(apple))
        assertEquals("2", stockOf(pear))
    }

    /** A write-off of a compound product (juice of two apples) takes its ingredients out of the stock with it. */
    @Test
    fun aWriteOffOfACompoundProductTakesItsIngredients() {
        val activity = StartTestSupport.startMain()
        val apple = seedProduct("Apple", "1.20")
        val juice = EntityId()
        // A compound product with one ingredient, two apples per juice, and its own tracked stock
        // starting at zero.
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, juice.toByteArray(),
            Document("type", 2).append("name", "Juice").append("price", Decimal128(BigDecimal("3.00"))).append("deleted", false)
                .append("isCompound", true).append("ingredients", listOf(Document("ingredientProductId", apple.toByteArray()).append("quantity", Decimal128(BigDecimal("2"))))))
        model.storageService.replayData(StockAdapter.COLLECTION, EntityId().toByteArray(),
            Document("productId", juice.toByteArray()).append("amount", Decimal128(BigDecimal.ZERO)).append("isStockTracked", true))
        val writeOffs = openTab<WriteOffGoodsFragmentCro>(operationsTab(activity), R.string.write_off_title)
        writeOffs.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val writeOff = awaitShown<DialogFragment>({ writeOffs.parentFragmentManager }, "WriteOffGoodsFragmentWriteOffGoodsDialog")
        addItem(writeOff, "WriteOffGoodsDialogAddWarehouseItemDialogFragment", "Juice", "1")
        writeOff.requireView().findViewById<View>(R.id.saveButton).performClick()
        idleMainUntil { stockOf(juice) != "0" && stockOf(apple) != "0" }
        // Writing off 1 juice takes it to -1, and its 2 apples take the apple stock to -2.
        assertEquals("-1", stockOf(juice))
        assertEquals("-2", stockOf(apple))
    }

    /** A new draft keeps every line of the inventory, also those that the product group filter hides from the table. */
    @Test
    fun aDraftKeepsTheLinesThatAFilterHides() {
        val activity = StartTestSupport.startMain()
        val fruit = EntityId()
        // The group entry has no price. The apple is placed in it, the pear is not.
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, fruit.toByteArray(),
            Document("type", 1).append("name", "Fruit").append("deleted", false))
        seedProduct("Apple", "1.20", fruit)
        seedProduct("Pear", "2.50")
        val inventories = openTab<InventoryFragmentCro>(operationsTab(activity), R.string.inventory_title)
        inventories.requireView().findViewById<View>(R.id.createNewWarehouseDocument).performClick()
        val header = awaitShown<DialogFragment>({ inventories.parentFragmentManager }, "InventoryFragmentWarehouseDocumentHeaderFragmentCro")
        header.requireView().findViewById<EditText>(R.id.warehouseDocumentName).setText("I-2")
        header.requireView().findViewById<View>(R.id.continueButton).performClick()
        val inventory = awaitShown<InventoryDialogFragmentCro>({ header.parentFragmentManager }, "WarehouseDocumentHeaderFragmentInventoryDialogFragment")
        val lines = inventory.requireView().findViewById<InventoryItemsDataTable>(R.id.dataTableWarehouseDocumentItems)
        idleMainUntil { lines.adapter?.itemCount == 2 }
        // Picking the group filters the table down to the apple.
        pickProduct(inventory, "Fruit", R.id.productGroupPicker)
        idleMainUntil { lines.adapter?.itemCount == 1 }
        inventory.requireView().findViewById<View>(R.id.draftButton).performClick()
        // Returns null until a draft numbered I-2 exists with items. Otherwise it returns the
        // names of its stored lines, sorted.
        val lineNames = {
            WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.INVENTORY)
                .firstOrNull { it.warehouseDocumentNumber == "I-2" }?._id
                ?.let { draft -> model.warehouseDocumentItemProvider.find(draft)?.map { it.productName }?.sortedBy { it } }
        }
        idleMainUntil { inventory.view == null && !lineNames().isNullOrEmpty() }
        // Lets any later item writes finish before the names are read for the final check.
        StartTestSupport.idleMain(500)
        // The stored draft holds the pear too, although the filter hid it.
        assertEquals(listOf("Apple", "Pear"), lineNames())
    }

    /**
     * The book of goods values a synced incoming receipt's lines at selling price times quantity, its pipeline's
     * $toDecimal product: a decimal price with a decimal and with a whole-number quantity.
     */
    @Test
    fun theBookOfGoodsValuesAnIncomingReceiptsLines() {
        val documentId = EntityId()
        // createdAt is now, so the document falls inside the report's range.
        model.storageService.replayData(WarehouseDocumentAdapter.COLLECTION, documentId.toByteArray(),
            Document("warehouseDocumentType", "INCOMING_RECEIPT").append("warehouseDocumentNumber", "R-7").append("createdAt", Date()))
        // The apple's quantity is stored as Decimal128 and the pear's as a plain Int, which BSON
        // keeps as an integer.
        for ((name, quantity) in listOf("Apple" to Decimal128(BigDecimal("4")), "Pear" to 3)) {
            model.storageService.replayData(WarehouseDocumentItemAdapter.COLLECTION, EntityId().toByteArray(),
                Document("warehouseDocumentId", documentId.toByteArray()).append("productName", name)
                    .append("grossSellingPrice", Decimal128(BigDecimal("2.50"))).append("quantity", quantity))
        }
        // The range runs from the epoch to one day ahead (86,400,000 ms). The report's lines are
        // then keyed by product name.
        val lines = model.bookOfGoodsProvider.getBookOfGoodsReport(Date(0), Date(Date().time + 86_400_000), null, null, false)
            .filter { it.documentNumber == "R-7" }.associate { it.productName to it.debit!!.stripTrailingZeros().toPlainString() }
        // 2.50 × 4 = 10 and 2.50 × 3 = 7.5, with trailing zeros stripped.
        assertEquals(mapOf("Apple" to "10", "Pear" to "7.5"), lines)
    }
}
