/*
 * Drives the register app under Robolectric to check the product icon gallery. The first test
 * creates a product from the warehouse screen, opens the gallery from the product dialog, browses
 * into a folder, searches, picks an icon, and checks that the saved product carries that icon's
 * id. The second test writes category and icon JSON straight into the files directory and calls
 * IconProvider's paged name search. Every step clicks something and then idles the main looper
 * until a fragment's view or the adapter's list reaches the expected state, because fragment
 * transactions and list updates arrive asynchronously.
 */
package com.torratix.ecr.cro.catalog

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.StartTestSupport.synced
import com.torratix.ecr.cro.screenWarehouse.products.ProductsFragmentCro
import com.torratix.ecr.cro.screenWarehouse.products.productDialog.ProductDialogFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.mainWarehouseTab.WarehouseFragmentCro
import com.torratix.ecr.cro.screenWarehouse.warehouseTabs.products.WarehouseProductsTabFragmentCro
import com.torratix.ecr.screenWarehouse.products.ProductIconGalleryDialogFragment
import com.torratix.ecr.screenWarehouse.products.adapter.IconGalleryAdapter
import com.torratix.ecr.views.GroupsSpinner
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.MeasuringUnitConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.IconProvider
import org.bson.Document
import org.bson.types.Binary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

class IconGalleryTest : ProgramTest() {
    /**
     * Polls the fragment manager while idling until a fragment under the tag exists and has a
     * view. The cast is a safe cast, so a fragment of another type under that tag stays null and
     * the poll keeps going.
     */
    private fun <T : Fragment> find(fm: FragmentManager, tag: String): T {
        var f: T? = null
        @Suppress("UNCHECKED_CAST")
        idleMainUntil { f = fm.findFragmentByTag(tag) as? T; f?.view != null }
        // The non-null assertion holds because the poll ends only once f has a view.
        return f!!
    }

    /**
     * Opens the warehouse from its menu button, then walks the nested managers: the shown
     * WarehouseFragmentCro, its WarehouseProductsTabFragmentCro child, and that tab's
     * ProductsFragmentCro child.
     */
    private fun productsFragment(activity: MainActivityCro): ProductsFragmentCro {
        activity.findViewById<View>(R.id.warehouseMenuButton).performClick()
        var f: ProductsFragmentCro? = null
        // Any level may still be missing while transactions are pending, so each safe call yields
        // null and the poll retries.
        idleMainUntil {
            val tab = (StartTestSupport.shownFragment(activity) as? WarehouseFragmentCro)?.childFragmentManager?.fragments
                ?.filterIsInstance<WarehouseProductsTabFragmentCro>()?.firstOrNull()
            f = tab?.childFragmentManager?.fragments?.filterIsInstance<ProductsFragmentCro>()?.firstOrNull()
            f?.view != null
        }
        return f!!
    }

    /** What the back office syncs before a product can be made: the country, a VAT, a measuring unit, the root group. */
    private fun syncCatalogBasics() {
        // Each setting is synced as one field per call. VAT fields are keyed "CROVAT25:<field>"
        // and measuring-unit fields "kom:<field>".
        synced(GeneralConfigSection.SECTION_ID, "country", "HR")
        mapOf("label" to "PDV 25%", "type" to "GROSS_BASED_PERCENTAGE", "rate" to "25", "validFrom" to 0L, "validTo" to -1L,
            "country" to "HR", "active" to true, "taxCategoryType" to "PDV")
            .forEach { (field, value) -> synced(VatsConfigSection.SECTION_ID, "CROVAT25:$field", value) }
        mapOf("name" to "Komad", "symbol" to "kom", "active" to true, "factor" to "1")
            .forEach { (field, value) -> synced(MeasuringUnitConfigSection.SECTION_ID, "kom:$field", value) }
        // The root group goes straight into storage as a catalog document of type GROUP with
        // isRoot true. Its name is what the test later waits for in the groups spinner.
        val id = Binary(EntityId("0a0b0c0d0e0f1011").toByteArray())
        model.storageService.replayData(CatalogItemAdapter.COLLECTION, id, Document("_id", id)
            .append("type", CatalogItemType.GROUP.value).append("name", "Svi artikli").append("isRoot", true)
            .append("deleted", false).append("createdAt", Date()))
    }

    private fun openGallery(dialog: Fragment): ProductIconGalleryDialogFragment {
        dialog.requireView().findViewById<View>(R.id.iconButton).performClick()
        // The gallery is added to the product dialog's parent manager under this tag, so the
        // lookup uses the same pair.
        return find(dialog.parentFragmentManager, "ProductDialogFragment IconGallery")
    }

    private fun recycler(gallery: Fragment) = gallery.requireView().findViewById<RecyclerView>(R.id.iconGalleryRecycler)

    /** What the gallery lists, as a user reads it: a folder by its name, an icon by its (English) name. */
    private fun shown(gallery: Fragment): List<String?> =
        (recycler(gallery).adapter as IconGalleryAdapter).currentList.orEmpty()
            .map { (it.folder?.name ?: it.name)?.get(IconProvider.getLocaleCode()) }

    /**
     * The comparison is on an ordered list, so the gallery must show the rows in exactly this
     * order.
     */
    private fun awaitShown(gallery: Fragment, expected: List<String>) =
        idleMainUntil { shown(gallery) == expected }

    /** Taps the row named [name]; the test's small screen leaves the grid no size, so it gets one as on a register. */
    private fun tap(gallery: Fragment, name: String) {
        val grid = recycler(gallery)
        // Measuring and laying out the grid at a fixed 1200 by 1600 makes it bind its rows.
        // Without this, findViewHolderForAdapterPosition finds no holder and the non-null
        // assertion throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1200, 1600)
        // If the name is not shown, indexOf gives -1, no holder exists, and the assertion fails.
        grid.findViewHolderForAdapterPosition(shown(gallery).indexOf(name))!!.itemView.performClick()
        StartTestSupport.idleMain()
    }

    @Test
    fun aNewProductGetsAnIconPickedFromTheGalleryTheBackOfficeFills() {
        // the device is on a validated network (WorkManager's "connected" constraint asks for that) and the manifest's
        // providers start, as the platform does before the application runs; Robolectric leaves both out
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network's capabilities are copied with VALIDATED added and set back on the
        // shadow.
        val capabilities = network.getNetworkCapabilities(network.activeNetwork)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.torratix.ecr.cro.androidx-startup")
        // The basics are synced before the activity starts, so the product dialog finds the VAT,
        // unit and group.
        syncCatalogBasics()
        val activity = StartTestSupport.startMain()
        val products = productsFragment(activity)
        products.requireView().findViewById<View>(R.id.createNewProductFab).performClick()
        val dialog = find<ProductDialogFragmentCro>(products.parentFragmentManager, "ProductsFragmentProductDialogFragment")
        dialog.requireView().findViewById<EditText>(R.id.productName).setText("Kruška")
        val spinner = dialog.requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)
        // The spinner loads its groups asynchronously, so the test waits for the root group before
        // selecting it.
        idleMainUntil { spinner.allGroups.any { it.name == "Svi artikli" } }
        val dropDown = spinner.findViewById<AutoCompleteTextView>(R.id.spinnerDropDown)
        // The drop-down's item listener is called directly with the root group's index in
        // allGroups, with no parent view.
        dropDown.onItemClickListener.onItemClick(null, dropDown, spinner.allGroups.indexOfFirst { it.name == "Svi artikli" }, 0)
        val price = dialog.requireView().findViewById<EditText>(R.id.priceWithFees)
        "180".forEach { price.append(it.toString()); StartTestSupport.idleMain(0) }

        // the gallery's first opening fetches the icons; they are there for the next
        var gallery = openGallery(dialog)
        val icons = activity.getSharedPreferences(IconProvider.ICONS_SHARED_PREFERENCE, Context.MODE_PRIVATE)
        // The fetch counts as done once the icons checksum appears in the icons shared
        // preferences.
        idleMainUntil(30_000) { icons.getString(IconProvider.ICONS_CHECKSUM, null) != null }
        gallery.requireView().findViewById<View>(R.id.closeGalleryButton).performClick()
        idleMainUntil { gallery.view == null }
        gallery = openGallery(dialog)
        // After reopening, the root level shows two folders, and the home button is labelled
        // "Home".
        awaitShown(gallery, listOf("Drinks", "Food"))
        assertEquals("Home", gallery.requireView().findViewById<android.widget.Button>(R.id.homeButton).text.toString())
        tap(gallery, "Food")
        // Inside Food, the Fruit folder comes before the Bread icon.
        awaitShown(gallery, listOf("Fruit", "Bread"))
        // The query is submitted in upper case, and only the Pear icon comes back. So matching
        // ignores case, and the Fruit folder is left out of a name search.
        gallery.requireView().findViewById<SearchView>(R.id.searchViewIconGallery).setQuery("PEA", true)
        awaitShown(gallery, listOf("Pear"))
        tap(gallery, "Pear")
        // Picking an icon closes the gallery on its own.
        idleMainUntil { gallery.view == null }

        dialog.requireView().findViewById<View>(R.id.confirmProductButton).performClick()
        idleMainUntil { dialog.view == null }
        var saved: List<ProductCatalogItemEntity>? = null
        // getAll answers through a callback, so the result is polled until it arrives.
        model.productProvider.getAll { saved = it }
        idleMainUntil { saved != null }
        // The product stores the icon's id "pear", not its shown name "Pear".
        assertEquals("pear", saved!!.single { it.name == "Kruška" }.iconId)
    }

    /** A name search lists icons only, whatever the query (a folder row has no name, not even "null"); pages run out. */
    @Test
    fun aNameSearchListsIconsOnlyPageByPage() {
        // The fixture is two categories, Food and Fruit (Fruit inside Food), and two icons: Apple
        // in Fruit and Bread in Food.
        val icons = File(RuntimeEnvironment.getApplication().filesDir, "icons").apply { mkdirs() }
        File(icons, "categories.json").writeText("""[{"id":"food","name":{"en":"Food"}},{"id":"fruit","parentId":"food","name":{"en":"Fruit"}}]""")
        File(icons, "icons.json").writeText("""[{"id":"apple","categoryId":"fruit","path":"apple.svg","name":{"en":"Apple"}},
            {"id":"bread","categoryId":"food","path":"bread.svg","name":{"en":"Bread"}}]""")
        // The provider is given the files directory, the parent of the icons folder.
        val provider = IconProvider(icons.parent!!, "", "")
        fun found(name: String, page: Int = 0, pageSize: Int = 48) =
            provider.getIcons(page, pageSize, mapOf("name" to name, "categoryId" to "")).map { it.id }
        // "L" matches Apple but not Bread. The folders, whose icon-style name is missing, do not
        // match "null", so only apple comes back.
        assertEquals(listOf("apple"), found("L"))
        // "E" matches Apple and Bread. With a page size of 1, page 1 holds the second match, so
        // pages count from zero and apple comes first.
        assertEquals(listOf("bread"), found("E", page = 1, pageSize = 1))
        // Page 2 starts past both matches, so it is empty.
        assertEquals(emptyList<String>(), found("E", page = 2, pageSize = 1))
    }
}
