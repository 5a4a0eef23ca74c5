package com.torratix.ecr.cro.catalog

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.MainActivityCro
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
import org.bson.Document
import org.bson.types.Binary
import java.util.Date
import com.google.android.material.textfield.TextInputLayout
import com.torratix.ecr.views.GroupsSpinner
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.MeasuringUnitConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CroApplication::class)
class CatalogTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun backOffice() {
            StartTestSupport.startBackOffice()
        }
    }

    @After
    fun stopApplication() = StartTestSupport.stopApplication()

    private fun <T : Fragment> find(fm: () -> FragmentManager?, tag: String): T {
        var f: T? = null
        @Suppress("UNCHECKED_CAST")
        idleMainUntil { f = fm()?.findFragmentByTag(tag) as? T; f?.view != null }
        return f!!
    }

    private fun <T : Fragment> child(parent: Fragment, type: Class<T>): T {
        var f: T? = null
        idleMainUntil { f = parent.childFragmentManager.fragments.filterIsInstance(type).firstOrNull(); f?.view != null }
        return f!!
    }

    private fun productsTab(activity: MainActivityCro): WarehouseProductsTabFragmentCro {
        activity.findViewById<View>(R.id.warehouseMenuButton).performClick()
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? WarehouseFragmentCro)?.view != null }
        return child(StartTestSupport.shownFragment(activity)!!, WarehouseProductsTabFragmentCro::class.java)
    }

    private fun type(dialog: Fragment, id: Int, text: String) =
        dialog.requireView().findViewById<EditText>(id).setText(text)

    private fun syncConfig(section: String, key: String, value: Any) =
        model.storageService.replayData(ConfigItemAdapter.COLLECTION, key, Document("section", section).append("key", key).append("value", value))

    /** What the back office syncs before any product can be made: the country, a VAT, a measuring unit, the root group. */
    private fun syncCatalogBasics() {
        syncConfig(GeneralConfigSection.SECTION_ID, "country", "HR")
        mapOf("label" to "PDV 25%", "type" to "GROSS_BASED_PERCENTAGE", "rate" to "25", "validFrom" to 0L,
            "validTo" to -1L, "country" to "HR", "active" to true, "taxCategoryType" to "PDV")
            .forEach { (field, value) -> syncConfig(VatsConfigSection.SECTION_ID, "CROVAT25:$field", value) }
        mapOf("name" to "Komad", "symbol" to "kom", "active" to true, "factor" to "1")
            .forEach { (field, value) -> syncConfig(MeasuringUnitConfigSection.SECTION_ID, "kom:$field", value) }
        val id = Binary(EntityId("0a0b0c0d0e0f1011").toByteArray())
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, id, Document("_id", id)
            .append("type", CatalogItemType.GROUP.value).append("name", "Svi artikli").append("isRoot", true)
            .append("deleted", false).append("createdAt", Date()))
    }

    /** Types on a price field key by key, as the keyboard does. */
    private fun typePrice(dialog: Fragment, keys: String) {
        val field = dialog.requireView().findViewById<EditText>(R.id.priceWithFees)
        keys.forEach { field.append(it.toString()); StartTestSupport.idleMain(0) }
    }

    private fun openProductDialog(products: ProductsFragmentCro): ProductDialogFragmentCro {
        products.requireView().findViewById<View>(R.id.createNewProductFab).performClick()
        return find({ products.parentFragmentManager }, "ProductsFragmentProductDialogFragment")
    }

    private fun selectGroup(dialog: Fragment, name: String) {
        val spinner = dialog.requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)
        idleMainUntil { spinner.allGroups.any { it.name == name } }
        val dropDown = spinner.findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
        dropDown.onItemClickListener.onItemClick(null, dropDown, spinner.allGroups.indexOfFirst { it.name == name }, 0)
    }

    @Test
    fun explore() {
        syncCatalogBasics()
        val activity = StartTestSupport.startMain()
        val tab = productsTab(activity)
        tab.requireView().findViewById<ViewPager2>(R.id.innerPager).currentItem = 1
        val groups = child(tab, ProductGroupsFragmentCro::class.java)
        groups.requireView().findViewById<View>(R.id.createNewProductGroupFab).performClick()
        val groupDialog = find<DialogFragment>({ groups.parentFragmentManager }, "ProductGroupsFragment EditProductGroupDialog")
        type(groupDialog, R.id.productGroupName, "Pića")
        groupDialog.requireView().findViewById<View>(R.id.confirmProductGroupButton).performClick()
        idleMainUntil { groupDialog.view == null }

        tab.requireView().findViewById<ViewPager2>(R.id.innerPager).currentItem = 0
        val products = child(tab, ProductsFragmentCro::class.java)
        val dialog = openProductDialog(products)
        StartTestSupport.idleMain(300)
        val v = dialog.requireView()
        println("COUNTRY " + model.configService.config.general.country + " VATS " + model.configService.config.vats.findConfigurables().map { "${it.id} ${it.country} ${it.validFrom} ${it.validTo} ${it.active}" } + " ACTIVE " + model.configService.config.vats.getActiveVats())
        println("VAT " + v.findViewById<com.torratix.ecr.views.Spinner>(R.id.vatSpinner).getSelectedItem<Any>())
        println("MU " + v.findViewById<com.torratix.ecr.views.Spinner>(R.id.measuringUnitSpinner).getSelectedItem<Any>())
        println("GRP " + v.findViewById<GroupsSpinner>(R.id.groupsSpinner).selectedGroup?.name)
        type(dialog, R.id.productName, "Sok")
        selectGroup(dialog, "Pića")
        typePrice(dialog, "-250")
        println("PRICE '" + v.findViewById<EditText>(R.id.priceWithFees).text + "'")
        v.findViewById<View>(R.id.confirmProductButton).performClick()
        StartTestSupport.idleMain(300)
        println("ERR " + v.findViewById<TextInputLayout>(R.id.priceWithFeesInputLayout).error)
        typePrice(dialog, "-")
        println("PRICE2 '" + v.findViewById<EditText>(R.id.priceWithFees).text + "'")
        v.findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { dialog.view == null }
        var all: List<String?>? = null
        model.productProvider.getAll { p -> all = p.map { "${it.name} ${it.price} ${it.priceWithFees} ${it.groupId}" } }
        idleMainUntil { all != null }
        println("PRODUCTS $all")
    }
}
