/*
 * Robolectric UI tests of the warehouse catalog: product groups, products with VAT, price and
 * supplier code, compound products, variations and returnable packaging, and how these products
 * are then offered by the cash register. Each test replays back-office data into the storage
 * service, starts the main activity, and then drives dialogs with taps, text and direct calls to
 * drop-down listeners. Dialogs are found by fragment tag on the manager of the fragment that
 * opened them, and the helpers wait with idleMainUntil until a fragment has a view. What was saved
 * is checked through the model's providers and adapters, not only through the screens.
 */
package com.torratix.ecr.cro.catalog

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.core.view.children
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.torratix.ecr.cro.cash.CashRegisterRunTest
import com.torratix.ecr.screenCashRegister.VariationsPickerDialog
import com.torratix.ecr.screenWarehouse.products.productvariations.ProductVariationConfigurationDataTable
import com.torratix.ecr.views.ReturnablePackagingSpinner
import androidx.appcompat.widget.ListPopupWindow
import android.widget.TextView
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.screenCashRegister.productPicker.ProductPickerFragmentCro
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecr.views.datatable.RowActionsView
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenWarehouse.productgroups.ProductGroupsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.products.ProductsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.products.productDialog.ProductDialogFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragmentCro
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import org.bson.Document
import org.bson.types.Binary
import java.util.Date
import com.google.android.material.textfield.TextInputLayout
import com.torratix.ecr.views.GroupsSpinner
import com.google.android.material.tabs.TabLayout
import com.torratix.ecr.cro.screenCashRegister.cashRegister.CashRegisterFragmentCro
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.MeasuringUnitConfigSection
import com.torratix.ecrmodel.config.sections.ReturnablePackagingSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Bundle

class CatalogTest : ProgramTest() {
    /**
     * fm is a supplier, so the manager is read afresh on every poll; the wait ends only once a
     * fragment under tag has a view, so a fragment added but not yet created keeps it waiting.
     */
    private fun <T : Fragment> find(fm: () -> FragmentManager?, tag: String): T {
        var f: T? = null
        @Suppress("UNCHECKED_CAST")
        idleMainUntil { f = fm()?.findFragmentByTag(tag) as? T; f?.view != null }
        return f!!
    }

    /**
     * Takes the first child fragment of type among the parent's children and waits until it has a
     * view.
     */
    private fun <T : Fragment> child(parent: Fragment, type: Class<T>): T {
        var f: T? = null
        idleMainUntil { f = parent.childFragmentManager.fragments.filterIsInstance(type).firstOrNull(); f?.view != null }
        return f!!
    }

    /**
     * Opens the warehouse with its menu button, waits for WarehouseFragmentCro to be the shown
     * fragment with a view, then returns its products tab.
     */
    private fun productsTab(activity: MainActivityCro): WarehouseProductsTabFragmentCro {
        activity.findViewById<View>(R.id.warehouseMenuButton).performClick()
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? WarehouseFragmentCro)?.view != null }
        return child(StartTestSupport.shownFragment(activity)!!, WarehouseProductsTabFragmentCro::class.java)
    }

    /**
     * The whole text is set in one step, unlike typePrice's key-by-key typing.
     */
    private fun type(dialog: Fragment, id: Int, text: String) =
        dialog.requireView().findViewById<EditText>(id).setText(text)

    /**
     * A config item is replayed as the back office syncs it: a document of section, key and value
     * stored under key; VATs and units are synced one field per key, named "<id>:<field>".
     */
    private fun syncConfig(section: String, key: String, value: Any) =
        model.storageService.replayData(ConfigItemAdapter.COLLECTION, key, Document("section", section).append("key", key).append("value", value))

    /** What the back office syncs before any product can be made: the country, a VAT, a measuring unit, the root group. */
    private fun syncCatalogBasics(vatActive: Boolean = true) {
        syncConfig(GeneralConfigSection.SECTION_ID, "country", "HR")
        // The 25% VAT with validTo -1; vatActive false leaves the tests with no active VAT.
        mapOf("label" to "PDV 25%", "type" to "GROSS_BASED_PERCENTAGE", "rate" to "25", "validFrom" to 0L,
            "validTo" to -1L, "country" to "HR", "active" to vatActive, "taxCategoryType" to "PDV")
            .forEach { (field, value) -> syncConfig(VatsConfigSection.SECTION_ID, "CROVAT25:$field", value) }
        mapOf("name" to "Komad", "symbol" to "kom", "active" to true, "factor" to "1")
            .forEach { (field, value) -> syncConfig(MeasuringUnitConfigSection.SECTION_ID, "kom:$field", value) }
        // The root group gets a fixed id and isRoot true; tests select it by its name, "Svi
        // artikli".
        val id = Binary(EntityId("0a0b0c0d0e0f1011").toByteArray())
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, id, Document("_id", id)
            .append("type", CatalogItemType.GROUP.value).append("name", "Svi artikli").append("isRoot", true)
            .append("deleted", false).append("createdAt", Date()))
    }

    /** Types on a price field key by key, as the keyboard does. */
    private fun typePrice(dialog: Fragment, keys: String, id: Int = R.id.priceWithFees) {
        val field = dialog.requireView().findViewById<EditText>(id)
        // Each key is appended and then the main looper is idled, so whatever watches the field
        // sees every intermediate text: "-250" passes through "-", "-2", "-25" and "-250".
        keys.forEach { field.append(it.toString()); StartTestSupport.idleMain(0) }
    }

    private fun openProductDialog(products: ProductsFragmentCro): ProductDialogFragmentCro {
        products.requireView().findViewById<View>(R.id.createNewProductFab).performClick()
        return find({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
    }

    /** Variations turned on in the product dialog, then a new variation: the variations dialog and the new variation's values dialog. */
    private fun openNewVariation(product: Fragment): Pair<DialogFragment, DialogFragment> {
        product.requireView().findViewById<View>(R.id.areVariationsEnabled).performClick()
        product.requireView().findViewById<View>(R.id.variationsButton).performClick()
        // Each dialog in the chain is added to the parent manager of the one that opened it, so
        // that is where its tag is looked for.
        val variations = find<DialogFragment>({ product.parentFragmentManager }, "ProductDialogFragment ProductVariationDialog")
        variations.requireView().findViewById<View>(R.id.createNewVariationFab).performClick()
        return variations to find({ variations.parentFragmentManager }, "ConfigureProductVariationsDialog")
    }

    /** The sizes S and M added to a variation's values as a user types them. */
    private fun addSizes(sizes: Fragment) {
        // Both values are added under the same name, and the main looper is idled after each add
        // so the value is in before the next one is typed.
        for (size in listOf("S", "M")) {
            type(sizes, R.id.productVariationName, "Veličina")
            type(sizes, R.id.productVariationValue, size)
            sizes.requireView().findViewById<View>(R.id.addButton).performClick()
            StartTestSupport.idleMain()
        }
    }

    private fun selectGroup(dialog: Fragment, name: String) {
        val spinner = dialog.requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)
        // The spinner loads its groups asynchronously; the listener is then called with the
        // group's index in allGroups as the position.
        idleMainUntil { spinner.allGroups.any { it.name == name } }
        val dropDown = spinner.findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
        dropDown.onItemClickListener.onItemClick(null, dropDown, spinner.allGroups.indexOfFirst { it.name == name }, 0)
    }

    /** Picks [name] in a whisperer's drop-down, as a tap on its entry does. */
    private fun pick(dialog: Fragment, field: Int, name: String) {
        val choose = dialog.requireView().findViewById<AutoCompleteTextView>(field)
        // Waits until the whisperer's adapter has entries, then takes the first entry whose text
        // contains name.
        idleMainUntil { (choose.adapter?.count ?: 0) > 0 }
        val position = (0 until choose.adapter.count).first { choose.adapter.getItem(it).toString().contains(name) }
        // A throwaway ListView holding the same adapter is passed as the parent, so the listener
        // can read the item through it as a real tap would allow.
        choose.onItemClickListener.onItemClick(ListView(dialog.requireContext()).apply { adapter = choose.adapter }, null, position, 0)
    }

    /**
     * A lazy depth-first walk yielding each view before its descendants.
     */
    private fun allViews(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(allViews(v.getChildAt(i)))
    }

    /** The test's small screen leaves a data table no height: its rows get a tall one, as on a register. */
    private fun layOut(table: View) = (table as DataTable<*>).recyclerView!!.apply {
        // Measured and laid out at exactly 1200 by 1600 so the recycler binds rows; editRow
        // repeats this on every poll.
        measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1200, 1600)
    }

    /** Taps a row's actions button and an action of its menu: the first (Edit, a variation's Edit price) unless told. */
    private fun editRow(products: Fragment, name: String, id: Int = R.id.dataTableProducts, action: Int = 0) {
        val table = products.requireView().findViewById<View>(id)
        var row: View? = null
        idleMainUntil {
            layOut(table)
            // The row is the nearest ancestor of the first TextView reading name that contains a
            // RowActionsView; climbing stops at the first parent that is not a View.
            row = allViews(table).firstOrNull { (it as? TextView)?.text?.toString() == name }
                ?.let { generateSequence(it) { v -> v.parent as? View }.firstOrNull { v -> allViews(v).any { a -> a is RowActionsView<*> } } }
            row != null
        }
        val actions = allViews(row!!).filterIsInstance<RowActionsView<*>>().first()
        actions.findViewById<View>(R.id.actionsButton).performClick()
        // The popup is a private field, read by reflection; action is a position in its list, and
        // the item's view is built and clicked as a tap on that entry.
        val popup = RowActionsView::class.java.getDeclaredField("popupMenu").apply { isAccessible = true }.get(actions) as ListPopupWindow
        val list = popup.listView!!
        list.adapter.getView(action, null, list).performClick()
    }

    /**
     * The dialog is returned whether or not the save was accepted, so callers can check its errors
     * or wait for its view to go.
     */
    private fun addProduct(products: ProductsFragmentCro, name: String, group: String, priceKeys: String): ProductDialogFragmentCro {
        products.requireView().findViewById<View>(R.id.createNewProductFab).performClick()
        val dialog = find<ProductDialogFragmentCro>({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
        type(dialog, R.id.productName, name)
        selectGroup(dialog, group)
        typePrice(dialog, priceKeys)
        dialog.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        StartTestSupport.idleMain()
        return dialog
    }

    private fun products(): List<ProductCatalogItemEntity> {
        var all: List<ProductCatalogItemEntity>? = null
        // getAll answers through a callback, so the list is awaited before it is returned.
        model.productProvider.getAll { all = it }
        idleMainUntil { all != null }
        return all!!
    }

    @Test
    fun twoProductsInANewGroupOneEditedAreOnSaleInTheProductPicker() {
        syncCatalogBasics()
        // A second VAT, 13%, synced with the same fields as the 25% one so the juice can be moved
        // to it.
        mapOf("label" to "PDV 13%", "type" to "GROSS_BASED_PERCENTAGE", "rate" to "13", "validFrom" to 0L, "validTo" to -1L,
            "country" to "HR", "active" to true, "taxCategoryType" to "PDV").forEach { (field, value) -> syncConfig(VatsConfigSection.SECTION_ID, "CROVAT13:$field", value) }
        val activity = StartTestSupport.startMain()
        val tab = productsTab(activity)
        // Page 1 of the inner pager holds the product groups; page 0, chosen below, holds the
        // products.
        tab.requireView().findViewById<ViewPager2>(R.id.innerPager).currentItem = 1
        val groups = child(tab, ProductGroupsFragmentCro::class.java)
        groups.requireView().findViewById<View>(R.id.createNewProductGroupFab).performClick()
        val groupDialog = find<DialogFragment>({ groups.parentFragmentManager }, "ProductGroupsFragment EditProductGroupDialog")
        type(groupDialog, R.id.productGroupName, "Pića")
        groupDialog.requireView().findViewById<View>(R.id.confirmProductGroupButton).performClick()
        // The group dialog closing means the group was accepted.
        idleMainUntil { groupDialog.view == null }

        tab.requireView().findViewById<ViewPager2>(R.id.innerPager).currentItem = 0
        val products = child(tab, ProductsFragmentCro::class.java)
        // a price below zero is refused and nothing is saved; the minus key again makes it right
        val juice = addProduct(products, "Sok", "Pića", "-250")
        assertEquals(activity.getString(R.string.product_error_negative_price),
            juice.requireView().findViewById<TextInputLayout>(R.id.priceWithFeesInputLayout).error)
        assertTrue(products().none { it.name == "Sok" })
        typePrice(juice, "-")
        // the juice is sold at the lower VAT, picked in its drop-down
        val vats = juice.requireView().findViewById<View>(R.id.vatSpinner).findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
        // The first drop-down entry whose text contains "13" is the 13% VAT.
        vats.onItemClickListener.onItemClick(ListView(activity).apply { adapter = vats.adapter }, null, (0 until vats.adapter.count).first { "13" in vats.adapter.getItem(it).toString() }, 0)
        type(juice, R.id.supplierCode, "SUP-1") // the supplier's own code for it, stored with the new product
        juice.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { juice.view == null }
        assertEquals("SUP-1", products().single { it.name == "Sok" }.supplierCode)
        val water = addProduct(products, "Voda", "Pića", "150")
        idleMainUntil { water.view == null }

        // Action 0 of the row's menu opens the product dialog on the existing product.
        editRow(products, "Sok")
        val edit = find<ProductDialogFragmentCro>({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
        // The edit dialog starts with the product's saved group selected.
        assertEquals("Pića", edit.requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner).selectedGroup?.name)
        type(edit, R.id.productName, "Sok od jabuke")
        typePrice(edit, "320")
        edit.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { edit.view == null }
        // water made compound, its price left alone: the ingredients come from the button's dialog
        editRow(products, "Voda")
        val compound = find<ProductDialogFragmentCro>({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
        compound.requireView().findViewById<View>(R.id.isCompound).performClick()
        compound.requireView().findViewById<View>(R.id.compoundButton).performClick()
        val ingredients = find<DialogFragment>({ compound.parentFragmentManager }, "CompoundProductDialog")
        pick(ingredients, R.id.selectProduct, "Sok od jabuke")
        type(ingredients, R.id.productQuantity, "1")
        ingredients.requireView().findViewById<View>(R.id.addButton).performClick()
        ingredients.requireView().findViewById<View>(R.id.confirmButton).performClick()
        compound.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { compound.view == null }
        val saved = products().associateBy { it.name }
        // Renaming keeps a single product: "Sok" is gone and "Sok od jabuke" is there.
        assertTrue(saved.keys.containsAll(setOf("Sok od jabuke", "Voda")) && "Sok" !in saved.keys)
        assertEquals(BigDecimal("3.20"), saved["Sok od jabuke"]!!.priceWithFees!!.setScale(2))
        assertEquals(listOf("CROVAT13"), saved["Sok od jabuke"]!!.vatIds) // its price edited, its VAT kept
        assertEquals(BigDecimal("1.50"), saved["Voda"]!!.priceWithFees!!.setScale(2))
        // The compound water's only ingredient key is the juice's id.
        assertEquals(setOf(saved["Sok od jabuke"]!!._id), saved["Voda"]!!.ingredients?.keys)
        assertEquals(saved["Voda"]!!.groupId, saved["Sok od jabuke"]!!.groupId)
        // the filter menu's Name shows the name field; the table then lists the products whose name matches
        products.requireView().findViewById<View>(R.id.filterDropDown).performClick()
        // Entry 4 of the filter menu is the Name filter the comment above names.
        StartTestSupport.popupList().let { it.performItemClick(it.adapter.getView(4, null, it), 4, 4) }
        products.requireView().findViewById<EditText>(R.id.productNameEditText).apply { assertTrue(isShown) }.setText("jabuk")
        idleMainUntil {
            // Each poll lays the table out again so rows bound after the filter change are found.
            allViews(layOut(products.requireView().findViewById(R.id.dataTableProducts))).mapNotNull { (it as? TextView)?.text?.toString() }
                .toList().let { "Sok od jabuke" in it && "Voda" !in it }
        }

        activity.findViewById<View>(R.id.cashRegisterMenuButton).performClick()
        var picker: ProductPickerFragmentCro? = null
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? CashRegisterFragmentCro)?.view != null }
        val inputTabs = StartTestSupport.shownFragment(activity)!!.requireView().findViewById<TabLayout>(R.id.inputTabLayout)
        // One second of main-looper time passes before the products tab is tapped.
        StartTestSupport.idleMain(1000) // the input screen settles (it loads its fees) before the user taps the products tab
        inputTabs.getTabAt(1)!!.select()
        idleMainUntil {
            // The picker sits inside nested child fragments, so the whole fragment tree is
            // searched.
            picker = descendants(activity.supportFragmentManager).filterIsInstance<ProductPickerFragmentCro>().firstOrNull { it.view != null }
            picker != null
        }
        picker!!.requireView().findViewById<SearchView>(R.id.searchView).setQuery("jabuk", false)
        val list = picker!!.requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)
        // The paged list is polled with a 100 ms clock step until the searched juice is in it.
        idleMainUntil(clockStepMillis = 100) {
            val adapter = list.adapter as? PagedListAdapter<*, *>
            adapter?.currentList?.any { (it as? ProductCatalogItemEntity)?.name == "Sok od jabuke" } == true
        }
    }

    private fun descendants(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + (if (it.isAdded) descendants(it.childFragmentManager) else emptyList()) }

    /** Taps the entry at [position] of a spinner's drop-down. */
    private fun choose(spinner: View, dropDown: Int, position: Int) =
        spinner.findViewById<AutoCompleteTextView>(dropDown).let { it.onItemClickListener.onItemClick(null, it, position, 0) }

    /**
     * A product with two variations is stored with both and sells as the one picked in the cash register's variation
     * picker; one given a returnable packaging made with the product dialog's "+" sells with the packaging on its line.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-normal")
    fun variationsAndAReturnablePackagingSellAsTheCashRegisterOffersThem() {
        syncCatalogBasics()
        // The packaging's default VAT is the synced 25% one.
        syncConfig(ReturnablePackagingSection.SECTION_ID, "default_vatid", "CROVAT25")
        val activity = StartTestSupport.startMain()
        // the packaging group is made once a user with the permission has logged in
        idleMainUntil(30_000) { CatalogItemAdapter().findReturnablePackagingDefaultGroup() != null }
        val products = child(productsTab(activity), ProductsFragmentCro::class.java)
        val shirt = openProductDialog(products)
        type(shirt, R.id.productName, "Majica")
        selectGroup(shirt, "Svi artikli")
        typePrice(shirt, "1000")
        // Variations are turned on for the shirt and a new variation opened; both dialogs are kept
        // for the steps below.
        val (variations, sizes) = openNewVariation(shirt)
        addSizes(sizes)
        sizes.requireView().findViewById<View>(R.id.confirmProductVariationsConfigurationButton).performClick()
        StartTestSupport.idleMain()
        editRow(variations, "M", R.id.dataTableProductVariation) // "Edit price"
        val price = find<DialogFragment>({ variations.parentFragmentManager }, "EditVariationDialog")
        // The M variation's price, 12.50, is typed key by key into the variation price field.
        typePrice(price, "1250", R.id.variationPrice)
        price.requireView().findViewById<View>(R.id.confirmEditVariationsButton).performClick()
        variations.requireView().findViewById<View>(R.id.confirmProductVariationsButton).performClick()
        shirt.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        // Saving the shirt stores each variation as its own product: S and M make two.
        idleMainUntil { products().count { it.isVariation == true } == 2 }
        // opened again, its variations dialog names it and shows its variations
        editRow(products, "Majica")
        val again = find<ProductDialogFragmentCro>({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
        again.requireView().findViewById<View>(R.id.variationsButton).performClick()
        val shown = find<DialogFragment>({ again.parentFragmentManager }, "ProductDialogFragment ProductVariationDialog")
        // The title is formatted with the product's name.
        assertEquals(activity.getString(R.string.product_variation_title_with_product, "Majica"), shown.requireView().findViewById<TextView>(R.id.titleTextView).text)
        assertEquals(2, shown.requireView().findViewById<DataTable<*>>(R.id.dataTableProductVariation).adapter.itemCount)
        shown.dismiss()
        again.dismiss()
        // Both dialogs are dismissed and the product dialog's view must be gone before a new
        // product dialog opens.
        idleMainUntil { again.view == null }

        val beer = openProductDialog(products)
        type(beer, R.id.productName, "Pivo")
        selectGroup(beer, "Svi artikli")
        val packaging = beer.requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)
        idleMainUntil { packaging.visibility == View.VISIBLE && packaging.isEnabled }
        choose(packaging, R.id.spinnerDropDown, 1) // "+"
        val bottle = find<DialogFragment>({ beer.parentFragmentManager }, "ProductDialogFragment ReturnablePackagingDialog")
        type(bottle, R.id.productName, "Boca")
        "10".forEach { bottle.requireView().findViewById<EditText>(R.id.productPrice).append(it.toString()) }
        // The first VAT category entry is chosen for the packaging.
        choose(bottle.requireView(), R.id.vatCategorySpinnerDropDown, 0)
        bottle.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        // The new packaging becomes the spinner's selection once its dialog saves it.
        idleMainUntil { packaging.selectedReturnablePackaging?.name == "Boca" }
        typePrice(beer, "210")
        beer.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { beer.view == null }
        // The beer's packaging ids are resolved to names through the product provider: exactly
        // one, "Boca".
        assertEquals(listOf("Boca"), products().single { it.name == "Pivo" }.returnablePackaging?.map { model.productProvider.getProductById(it)?.name })

        val (_, order) = CashRegisterRunTest.openCashRegister(activity)
        CashRegisterRunTest.pickProducts(activity, "Pivo", "Majica")
        val picker = CashRegisterRunTest.shown(activity, DialogFragment::class.java, VariationsPickerDialog.TAG)
        // Picking Majica opens the variation picker, where the M chip is tapped and added.
        picker.requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).children.first { (it as Chip).text == "M" }.performClick()
        picker.requireView().findViewById<View>(R.id.addButton).performClick()
        idleMainUntil { order.receiptIdentifier?.let { model.receiptLineProvider.find(it).count() } == 2 }
        val lines = model.receiptLineProvider.find(order.receiptIdentifier!!).toList()
        // Lines keep the order the products were picked.
        assertEquals(listOf("Pivo", "Majica"), lines.map { it.description })
        assertEquals("Boca", lines.first().journalEntryItem?.feeName) // the packaging rides on its product's line
        assertEquals(0, lines[1].journalEntryItem?.fee?.signum()) // the variation's own price, no fee
        // The M line shows its own price of 12.50, written with a comma.
        idleMainUntil { allViews(order.requireView()).any { it.id == R.id.priceTextView && "12,50" in (it as TextView).text } }
    }

    /** The returnable packaging group given a colour is handed back with that colour. */
    @Test
    fun theReturnablePackagingGroupUpdatedIsHandedBackUpdated() {
        StartTestSupport.startMain()
        idleMainUntil(30_000) { CatalogItemAdapter().findReturnablePackagingDefaultGroup() != null }
        var updated: GroupCatalogItemEntity? = null
        // The packaging group created at start is updated with a colour; the callback hands back
        // the group as updated.
        model.returnablePackagingProvider.updateGroup(CatalogItemAdapter().findReturnablePackagingDefaultGroup()!!._id,
            hexColorCode = "#2E7D32") { group, _ -> updated = group }
        idleMainUntil { updated != null }
        assertEquals("#2E7D32", updated!!.hexColorCode)
    }

    /** Add pressed twice without a name: typing the name then clears its error instead of crashing the dialog. */
    @Test
    fun aVariationNameTypedAfterTwoRefusedAddsClearsItsError() {
        syncCatalogBasics()
        val activity = StartTestSupport.startMain()
        val shirt = openProductDialog(child(productsTab(activity), ProductsFragmentCro::class.java))
        val sizes = openNewVariation(shirt).second
        // Two adds with no name are refused before any name is typed.
        repeat(2) { sizes.requireView().findViewById<View>(R.id.addButton).performClick() }
        type(sizes, R.id.productVariationName, "Veličina")
        // Typing the name clears the error the refused adds set.
        assertEquals(null, sizes.requireView().findViewById<TextInputLayout>(R.id.productVariationNameInputLayout).error)
    }

    /** A variation value edited, the app sent to the background and back, then confirmed: the edit replaces the old value. */
    @Test
    fun aVariationValueEditedAcrossTheBackgroundReplacesTheOldValue() {
        syncCatalogBasics()
        val activity = StartTestSupport.startMain()
        val shirt = openProductDialog(child(productsTab(activity), ProductsFragmentCro::class.java))
        val sizes = openNewVariation(shirt).second
        addSizes(sizes)
        editRow(sizes, "M", R.id.variationConfigurationsRecyclerView)
        // The edit dialog for a value sits on the values dialog's parent manager under this tag.
        val edit = find<DialogFragment>({ sizes.parentFragmentManager }, "ConfigureProductVariationsDialogEditConfigureProductVariationDialog")
        type(edit, R.id.variationValue, "L")
        (ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(shadowOf(activity)) as ActivityController<*>)
            .pause().stop().saveInstanceState(Bundle()).restart().resume()
        StartTestSupport.idleMain()
        edit.requireView().findViewById<View>(R.id.confirmButton).performClick()
        StartTestSupport.idleMain()
        // Confirming closes the edit dialog.
        assertEquals(null, edit.view)
        // L takes M's place in the list, after S.
        assertEquals(listOf("S", "L"), sizes.requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView)
            .adapter.currentList?.map { it.typeValue })
    }

    /** A product that is another's ingredient is not offered for deletion: its row's Delete shows no confirmation. */
    @Test
    fun anIngredientIsNotOfferedForDeletion() {
        syncCatalogBasics()
        val id = Binary(EntityId().toByteArray())
        // A product replayed with ingredientIn listing one other product's id, which makes it an
        // ingredient.
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, id, Document("_id", id)
            .append("type", CatalogItemType.PRODUCT.value).append("name", "Sok").append("deleted", false)
            .append("ingredientIn", listOf(Binary(EntityId().toByteArray()))))
        val activity = StartTestSupport.startMain()
        val products = child(productsTab(activity), ProductsFragmentCro::class.java)
        editRow(products, "Sok", action = 1) // "Delete"
        StartTestSupport.idleMain()
        // No confirmation dialog is showing after Delete, whether none was made or the latest is
        // closed.
        assertTrue(ShadowAlertDialog.getLatestDialog()?.isShowing != true)
    }

    /** The dialog refuses a product without a name, and one without a VAT (the only one synced inactive), saving nothing. */
    @Test
    fun theProductDialogRefusesANamelessProductAndOneWithoutVat() {
        // The only synced VAT is inactive, so the VAT drop-down has nothing active to select.
        syncCatalogBasics(vatActive = false)
        val activity = StartTestSupport.startMain()
        val products = child(productsTab(activity), ProductsFragmentCro::class.java)
        // An empty name with a 100 price is submitted; the dialog stays and marks the name field.
        val dialog = addProduct(products, "", "Svi artikli", "100")
        assertEquals("Cancel", dialog.requireView().findViewById<TextView>(R.id.cancelProductButton).text.toString())
        assertEquals("Name", dialog.requireView().findViewById<EditText>(R.id.productName).hint.toString())
        assertEquals(activity.getString(R.string.error_field_empty),
            dialog.requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout).error)
        type(dialog, R.id.productName, "Kava")
        dialog.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        StartTestSupport.idleMain()
        assertEquals(null, dialog.requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout).error)
        // No VAT is selected, even with the name now set.
        assertEquals(null, dialog.requireView().findViewById<com.torratix.ecr.views.Spinner>(R.id.vatSpinner).getSelectedItem<Any>())
        // The dialog stays open with its confirm button still enabled, and nothing named Kava is
        // saved.
        assertTrue(dialog.view != null && dialog.requireView().findViewById<View>(R.id.confirmProductButton).isEnabled)
        assertTrue(products().none { it.name == "Kava" })
    }
}
