package com.torratix.ecr.screenSettings.test

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.User

import java.math.BigDecimal
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import kotlinx.android.synthetic.main.fragment_settings_test.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TestFragment : BaseViewStubFragment() {

    companion object {
        const val TAG = "TestFragment"
        private const val EXCLUDED_GROUP_NAME = "default_returnable_packaging_group"
    }

    lateinit var vats: List<VAT>
    lateinit var groups: List<GroupCatalogItemEntity>
    lateinit var products: List<ProductCatalogItemEntity>
    lateinit var productForGenerateReceipts: List<ProductCatalogItemEntity>
    lateinit var warehouses: List<WarehouseEntity>
    lateinit var measuringUnits: List<MeasuringUnit>
    internal var user: User? = null
    internal var defaultCurrencyCode: String? = null
    internal var defaultPaymentMethod: PaymentMethod? = null
    var dialog: ProgressDialog? = null
    private var defaultWarehouse: WarehouseEntity? = null
    private var defaultProductGroup: CatalogItemEntity? = null
    private var stopGenerateTask = false
    var receiptId: EntityId? = null

    private enum class GenType { NONE, PRODUCTS, RECEIPTS }
    private var currentGen: GenType = GenType.NONE
    private var totalToGenerate = 0

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_settings_test
    override fun onResume() {
        super.onResume()

        if (!::vats.isInitialized) {
            vats = ecrModel.configService.config.vats.getActiveVats()
        }

        if (!::groups.isInitialized) {
            ecrModel.productGroupProvider.getAll {
                groups = it
            }
        }
        if (!::products.isInitialized) {
            ecrModel.productProvider.getAll {
                products = it
            }
        }

        if (!::productForGenerateReceipts.isInitialized) {
            ecrModel.productProvider.getAllNotReturnableProduct {
                productForGenerateReceipts = it
            }
        }

        if (!::warehouses.isInitialized) {
            ecrModel.warehouseProvider.getAll {
                warehouses = it
            }
        }

        if (defaultWarehouse == null) {
            defaultWarehouse = ecrModel.warehouseProvider.getDefaultWarehouseOrNull()
        }

        if (defaultPaymentMethod == null) {
            defaultPaymentMethod =
                ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        }

        if (defaultCurrencyCode == null) {
            defaultCurrencyCode = ecrModel.configService.config.currency.defaultCurrencyCode
        }

        if (defaultProductGroup == null) {
            ecrModel.productGroupProvider.getDefaultGroup { entity, error ->
                if (error == null) {
                    defaultProductGroup = entity
                }
            }
        }

        if (user == null) {
            user = ecrModel.userService.currentUser
        }

        if (!::measuringUnits.isInitialized) {
            measuringUnits = ecrModel.configService.config.measuringUnit.getActiveMeasuringUnits()
        }

        restoreInlineProgressIfNeeded()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnGenerateProductGroups?.setOnClickListener {
            hideKeyboard()
            generateProductGroups()
        }

        btnGenerateProducts.setOnClickListener {
            hideKeyboard()
            generateProducts()
        }

        btnGeneratePartners.setOnClickListener {
            hideKeyboard()
            generatePartners()
        }

        btnGenerateReceipts.setOnClickListener {
            hideKeyboard()
            generateReceipts()
        }

        btnStopGenerate?.setOnClickListener {
            stopGenerateTask = true
            when (currentGen) {
                GenType.RECEIPTS -> ReceiptGenerator.cancel()
                GenType.PRODUCTS -> ProductGenerator.cancel()
                else -> {}
            }
            btnStopGenerate.isEnabled = false
        }

        btnGetJournalsTest.setOnClickListener {
            val catalogCollection = MongoDBManager.getDB().getCollection("catalogItem")
            val resultCatalog = catalogCollection.listIndexes().iterator()
            while (resultCatalog.hasNext()) {
                val doc = resultCatalog.next()
                Log.d("PRODUCT_INDEX", "index = $doc")
            }
            Log.d("PRODUCT_INDEX", "catalogCollection.countDocuments() = ${catalogCollection.countDocuments()}")
        }
    }

    private fun generatePartners() {
        if (etGenPartners.text.isEmpty()) {
            showSnack("Please Input number of partners you wish to generate", Snack.COLOR_ERROR)
            return
        }

        val entityQuantity = etGenPartners.text.toString().toInt()

        showProgressDialog(entityQuantity)

        GlobalScope.launch {
            startPartnerGenerate(entityQuantity)
        }
    }

    private fun generateReceiptsOld() {

        if (etGenReceipts.text.isEmpty()) {
            showSnack("Please Input number of receipts you wish to generate", Snack.COLOR_ERROR)
            return
        }

        if (defaultPaymentMethod == null) {
            showSnack("No default payment method!", Snack.COLOR_ERROR)
            return
        }

        if (defaultCurrencyCode == null) {
            showSnack("No default currency!", Snack.COLOR_ERROR)
            return
        }

        if (user == null) {
            showSnack("Error, no cash register user found!", Snack.COLOR_ERROR)
            return
        }

        if (!::productForGenerateReceipts.isInitialized || productForGenerateReceipts.isEmpty()) {
            showSnack("No products found or products failed to load (try to wait or restart app)!", Snack.COLOR_ERROR)
            return
        }

        val entityQuantity = etGenReceipts.text.toString().toInt()

        showProgressDialog(entityQuantity)

        GlobalScope.launch {
            startReceiptGenerate(entityQuantity)
        }
    }

    private fun generateReceipts() {

        if (etGenReceipts.text.isEmpty()) {
            showSnack("Please Input number of receipts you wish to generate", Snack.COLOR_ERROR)
            return
        }

        val pm = defaultPaymentMethod
        if (pm == null) {
            showSnack("No default payment method!", Snack.COLOR_ERROR)
            return
        }

        val currency = defaultCurrencyCode
        if (currency == null) {
            showSnack("No default currency!", Snack.COLOR_ERROR)
            return
        }

        val u = user
        if (u == null) {
            showSnack("Error, no cash register user found!", Snack.COLOR_ERROR)
            return
        }

        if (!::productForGenerateReceipts.isInitialized || productForGenerateReceipts.isEmpty()) {
            showSnack("No products found or products failed to load (try to wait or restart app)!", Snack.COLOR_ERROR)
            return
        }

        val qty = etGenReceipts.text.toString().toInt()

        // reset & show inline progress bar
        currentGen = GenType.RECEIPTS
        showInlineProgress(qty, "Creating receipts")

        ReceiptGenerator.start(
            ecrModel = ecrModel,
            qty = qty,
            defaultPaymentMethod = pm,
            currencyCode = currency,
            user = u,
            productPool = productForGenerateReceipts,
            onProgress = { p ->
                updateInlineProgress(p, "Creating receipts")
            },
            onDone = { success, done ->
                currentGen = GenType.NONE
                val msg = if (success) "Generated $done/$qty receipts" else "Stopped / failed"
                hideInlineProgress(msg, success)
            }
        )
    }

    private fun startPartnerGenerate(quantity: Int) {
        var generateSuccess = 0

        for (x in 1..quantity) {
            if (stopGenerateTask) {
                stopGenerateTask = false
                break
            }

            val name = generateReadableGroupName(7)
            var isSupplier = false
            var isClient = false
            do {
                isSupplier = Random.nextBoolean()
                isClient = Random.nextBoolean()
            } while(!isSupplier && !isClient) 
            val partnerNumber = "$x$x"
            val idCardNumber = "${x * 100}"
            createPartner(
                name = name,
                isSupplier = isSupplier,
                isClient = isClient,
                companyId = partnerNumber,
                vatId = idCardNumber,
                email = "$name@generated-partner.com",
                phone = "0123456789",
                zipCode = "01234567890",
                addressLine1 = "Street of generated Partners",
                city = "Zagreb",
                isVatPayer = Random.nextBoolean(),
                birthDate = Date(),
                companyInformation = "Some company information…"
            )
            updateProgressDialog(x)
            generateSuccess++
        }
        closeProgressDialog()
        showSnack("Generated $generateSuccess/$quantity", if (generateSuccess == quantity) {
            Snack.COLOR_SUCCESS
        } else {
            Snack.COLOR_ERROR
        })
    }

    private fun startReceiptGenerate(quantity: Int) {
        var generateSuccess = 0
        for (x in 1..quantity) {
            val startTime = System.currentTimeMillis()
            Log.d("Generate", "$x Loop Begining")
            if (stopGenerateTask) {
                stopGenerateTask = false
                break
            }

            ecrModel.receiptProvider.getNewReceipt(Date().toString()) {
                Log.d("Generate", "$x getNewReceipt finished ${System.currentTimeMillis() - startTime}")
            }
            updateProgressDialog(x)
            generateSuccess++
        }
        closeProgressDialog()
        showSnack("Generated $generateSuccess/$quantity", if (generateSuccess == quantity) {
            Snack.COLOR_SUCCESS
        } else {
            Snack.COLOR_ERROR
        })
    }

    private fun showInlineProgress(total: Int, label: String) {
        totalToGenerate = total
        Handler(Looper.getMainLooper()).post {
            progressBarRow?.visibility = View.VISIBLE
            generateProgress?.max = total
            generateProgress?.progress = 0
            tvGenerateStatus?.text = "$label 0/$total"
            btnStopGenerate?.isEnabled = true
        }
    }

    private fun updateInlineProgress(current: Int, label: String) {
        Handler(Looper.getMainLooper()).post {
            generateProgress?.progress = current
            tvGenerateStatus?.text = "$label $current/$totalToGenerate"
        }
    }

    private fun hideInlineProgress(finalMsg: String, success: Boolean) {
        Handler(Looper.getMainLooper()).post {
            progressBarRow?.visibility = View.GONE
            showSnack(
                finalMsg,
                if (success) {
                    Snack.COLOR_SUCCESS
                } else {
                    Snack.COLOR_ERROR
                }
            )
        }
    }

    private fun restoreInlineProgressIfNeeded() {
        if (ReceiptGenerator.isRunning()) {
            currentGen = GenType.RECEIPTS
            val total = ReceiptGenerator.currentTotal().coerceAtLeast(1)
            val progress = ReceiptGenerator.currentProgress().coerceAtLeast(0)

            showInlineProgress(total, "Creating receipts")
            updateInlineProgress(progress, "Creating receipts")
            btnStopGenerate.isEnabled = true

            // refresh UI listeners
            ReceiptGenerator.setProgressListener { p ->
                updateInlineProgress(p, "Creating receipts")
            }
            ReceiptGenerator.setDoneListener { success, done ->
                val msg = if (success) "Generated $done/$total receipts" else "Stopped / failed"
                hideInlineProgress(msg, success)
                currentGen = GenType.NONE
            }
        }

        if (ProductGenerator.isRunning()) {
            currentGen = GenType.PRODUCTS
            val total = ProductGenerator.currentTotal().coerceAtLeast(1)
            val progress = ProductGenerator.currentProgress().coerceAtLeast(0)

            showInlineProgress(total, "Creating products")
            updateInlineProgress(progress, "Creating products")
            btnStopGenerate.isEnabled = true

            ProductGenerator.setProgressListener { p -> updateInlineProgress(p, "Creating products") }
            ProductGenerator.setDoneListener { success, done ->
                currentGen = GenType.NONE
                val msg = if (success) "Generated $done/$total" else "Stopped / failed"
                hideInlineProgress(msg, success)
                ecrModel.productProvider.getAll {
                    products = it
                }
                ecrModel.productProvider.getAllNotReturnableProduct {
                    productForGenerateReceipts = it
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // detach UI listeners while the fragment is not visible
        ReceiptGenerator.setProgressListener { }
        ReceiptGenerator.setDoneListener { _, _ -> }
        ProductGenerator.setProgressListener { }
        ProductGenerator.setDoneListener { _, _ -> }
    }

    private fun generateProductGroups() {
        if (etGenProductGroups.text.isEmpty()) {
            showSnack("Please Input number of product groups you wish to generate", Snack.COLOR_ERROR)
            return
        }

        val entityQuantity = etGenProductGroups.text.toString().toInt()

        showProgressDialog(entityQuantity)

        GlobalScope.launch {
            startProductGroupGenerate(entityQuantity)
        }
    }

    private fun generateProducts() {
        if (etGenProducts.text.isEmpty()) {
            showSnack("Please Input number of products you wish to generate", Snack.COLOR_ERROR)
            return
        }

        val qty = etGenProducts.text.toString().toInt()

        currentGen = GenType.PRODUCTS
        showInlineProgress(qty, "Creating products")

        ProductGenerator.start(
            ecrModel = ecrModel,
            qty = qty,
            onProgress = { p -> updateInlineProgress(p, "Creating products") },
            onDone = { success, done ->
                currentGen = GenType.NONE
                val msg = if (success) "Generated $done/$qty" else "Stopped / failed"
                hideInlineProgress(msg, success)
                ecrModel.productProvider.getAll {
                    products = it
                }
                ecrModel.productProvider.getAllNotReturnableProduct {
                    productForGenerateReceipts = it
                }
            }
        )
    }


    private fun showProgressDialogNew(entityQuantity: Int) {
        Handler(Looper.getMainLooper()).post {
            val progressDialog = ProgressDialog(context, android.R.style.Theme_Material_Dialog)

            // 0 → spinner, 1 → horizontal bar
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.setTitle("Generating data...")

            progressDialog.max = entityQuantity
            progressDialog.progress = 0
            progressDialog.setCancelable(false)
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop") { _, _ ->
                stopGenerateTask = true
                ProductGenerator.cancel()
            }
            progressDialog.show()
            dialog = progressDialog
        }
    }

    private fun showSnack(message: String, color: Int) {
        Handler(Looper.getMainLooper()).post {
            accessView {
                Snack.build(it).setText(message).setBackgroundColor(color).show()
            }
        }
    }

    private fun startProductGroupGenerateOld(quantity: Int) {
        var generateSuccess = 0

        val allProductGroupColor =
            if (context != null) {
                ecrModel.configService.config.productGroupColor.allProductGroupColors
            } else {
                listOf()
            }

        for (x in 1..quantity) {

            if (stopGenerateTask) {
                stopGenerateTask = false
                break
            }

            val name = generateReadableGroupName(5)

            createProductGroup(
                name = name,
                parentGroup = defaultProductGroup as GroupCatalogItemEntity,
                printerId = null,
                hexColorCode = allProductGroupColor.random().colorHexCode,
                iconId = null
            )
            updateProgressDialog(x)
            generateSuccess++
        }

        updateProgressDialogTitle("Data generated, reloading data...")

        ecrModel.productGroupProvider.getAll {
            groups = it
            closeProgressDialog()
            showSnack("Generated $generateSuccess/$quantity", if (generateSuccess == quantity) {
                Snack.COLOR_SUCCESS
            } else {
                Snack.COLOR_ERROR
            })
        }
    }

    private fun startProductGroupGenerate(quantity: Int) {
        var generateSuccess = 0

        // Paleta boja
        val allProductGroupColor = if (context != null) {
            ecrModel.configService.config.productGroupColor.allProductGroupColors
        } else {
            emptyList()
        }

        // === Skup već korištenih imena iz grupa (case-insensitive) ===
        val usedNames: MutableSet<String> =
            if (this::groups.isInitialized) {
                groups.mapNotNull { it.name?.lowercase(Locale.ROOT) }.toMutableSet()
            } else mutableSetOf()

        for (x in 1..quantity) {

            if (stopGenerateTask) {
                stopGenerateTask = false
                break
            }

            // === generiraj jedinstveno ime (retry do 50x) ===
            var name = ""
            var attempts = 0
            do {
                name = generateReadableGroupName( maxLen = 10)
                attempts++
            } while ((name.equals("default_returnable_packaging_group", ignoreCase = true) || usedNames.contains(name)) && attempts < 50)

            // fallback ako i dalje sudara
            if (attempts >= 50) {
                name = "group${System.currentTimeMillis()}".take(10)
            }

            // zapamti generirano ime (lowercased)
            usedNames.add(name.lowercase(Locale.ROOT))

            createProductGroup(
                name = name,
                parentGroup = defaultProductGroup as GroupCatalogItemEntity? ?: getRandomAllowedGroupOrFallback(),
                printerId = null,
                hexColorCode = allProductGroupColor.randomOrNull()?.colorHexCode,
                iconId = null,
            )
            updateProgressDialog(x)
            generateSuccess++
        }

        updateProgressDialogTitle("Data generated, reloading data...")

        ecrModel.productGroupProvider.getAll {
            groups = it
            closeProgressDialog()
            showSnack(
                "Generated $generateSuccess/$quantity",
                if (generateSuccess == quantity) Snack.COLOR_SUCCESS else Snack.COLOR_ERROR
            )
        }
    }

    private fun startProductGenerate(quantity: Int) {
        var generateSuccess = 0
        for (x in 1..quantity) {
            if (stopGenerateTask) {
                stopGenerateTask = false
                break
            }
                val isStockTracked = Random.nextBoolean()
                createProduct(
                    name = generateReadableGroupName(7),
                    vat = getRandomAvailableVat(),
                    group = getRandomGroup(),
                    measuringUnit = getRandomMeasuringUnit(),
                    printerId = null,
                    isStockTracked = isStockTracked,
                    warehouse = if (isStockTracked) {
                        getRandomWarehouse()
                    } else {
                        defaultWarehouse
                    },
                    minimumStock = if (isStockTracked) {
                        BigDecimal(x)
                    } else {
                        null
                    },
                    price = BigDecimal(x),
                    buyingPrice = BigDecimal(x)
                )
            updateProgressDialog(x)
            generateSuccess++
        }

        updateProgressDialogTitle("Data generated, reloading data...")
        val tmpT = System.currentTimeMillis()
        ecrModel.productProvider.getAll {
            products = it
            Log.d("Generate", "getAll products finished ${System.currentTimeMillis()-tmpT}")
            closeProgressDialog()
            showSnack("Generated $generateSuccess/$quantity", if (generateSuccess == quantity) {
                Snack.COLOR_SUCCESS
            } else {
                Snack.COLOR_ERROR
            })
        }

        ecrModel.productProvider.getAllNotReturnableProduct {
            productForGenerateReceipts = it
        }
    }

    //region Generate Data
    private val VOWELS = charArrayOf('a', 'e', 'i', 'o', 'u')
    private val CONSONANTS = ('a'..'z').filter { it !in VOWELS }.toCharArray()
    private val EXCLUDED_GROUP_NAMES = setOf(
        "default_returnable_packaging_group",
        "default_returnalble_packaging_group"
    )

    /**
     * Generira jedno “čitljivo ime” duljine najviše [maxLen].
     * Umjesto nasumičnih slova, gradi se od kratkih slogova (C+V ± C),
     * tako da se mogu pojaviti samoglasnici “na pravom mjestu”.
     * Može dodati i 0–2 znamenke.
     */
    private fun generateReadableGroupName(
        maxLen: Int = 7,
    ): String {
        if (maxLen < 3) throw IllegalArgumentException("maxLen too small")

        val b = StringBuilder()
        var hasVowel = false

        // Napravi cilj duljine bez znamenke
        val targetLen = maxLen - 2

        while (b.length < targetLen && b.length < 8) {
            // Slog
            addSyllable(b, maxLen)
            hasVowel = true
            // nakon prve iteracije, mala šansa da prekinemo ako već smo “dovoljno” dugi
            if (b.length >= 4 && (0..100).random() < 30) break
        }

        // Osiguraj barem jedan samoglasnik
        if (!hasVowel) {
            b.append(VOWELS.random())
        }

        // Na kraj doda 0–2 znamenke (ponekad)
        val digitsToAdd = listOf(0, 1, 2).random()
        repeat(digitsToAdd) {
            if (b.length < maxLen) {
                b.append(('0'..'9').random())
            }
        }

        // Normaliziraj: trim/do limit, lowercased, skrati ako treba
        var s = b.toString().take(maxLen).lowercase()

        // Ukloni čudne znakove (ako je ostalo manje od 3 znaka, uljepšaj s nekim samoglasnikom)
        s = s.filter { it.isLetterOrDigit() }
        if (s.length < 3) {
            return (s + "a").take(3)
        }

        // Še jedna blaga heuristika: osiguraj da ima barem 1 samoglasnik
        if (!s.any { it in VOWELS }) {
            s = s.dropLast(1) + "a"
        }

        return s
    }

    /**
     * Dodaje jedan “slog”: CV ili CVC (češće CV).
     * Pazi da ne prekorači [maxLen].
     */
    private fun addSyllable(b: StringBuilder, maxLen: Int) {
        val c1 = CONSONANTS.random()
        val v  = VOWELS.random()
        b.append(c1)
        b.append(v)

        // Povremeno dodaj i treće slovo (zatvoreni slog):
        if (b.length < maxLen && (0..100).random() < 40) {
            val c2 = CONSONANTS.random()
            // osiguraj da ne prelazimo maxLen
            if (b.length + 1 <= maxLen) {
                b.append(c2)
            }
        }
    }


    private fun getRandomAllowedGroupOrFallback(): GroupCatalogItemEntity {
        val allowed = if (this::groups.isInitialized) {
            groups.filter { g ->
                g.name?.equals(EXCLUDED_GROUP_NAME, ignoreCase = true) != true
            }
        } else {
            emptyList()
        }
        return when {
            allowed.isNotEmpty() -> allowed.random()
            this::groups.isInitialized && groups.isNotEmpty() -> groups.first()
            else -> throw IllegalStateException("No product groups available")
        }
    }
    private fun getRandomAvailableVat(): VAT = vats.random()

    private fun getRandomGroup(): GroupCatalogItemEntity {
        if (!this::groups.isInitialized || groups.isEmpty()) {
            throw IllegalStateException("No product groups loaded.")
        }
        // collect only allowed product groups, case-insensitive
        val allowed = groups.filter { g ->
            g.name?.let { name ->
                EXCLUDED_GROUP_NAMES.none { ex -> ex.equals(name, ignoreCase = true) }
            } != false // keep if name is null (be defensive)
        }
        return allowed.randomOrNull()
            ?: throw IllegalStateException("Only excluded groups available. Create another group first.")
    }
    internal fun getRandomProductForGenerateReceipts(): ProductCatalogItemEntity = productForGenerateReceipts.random()
    private fun getRandomWarehouse(): WarehouseEntity = warehouses.random()
    private fun getRandomMeasuringUnit(): MeasuringUnit = measuringUnits.random()
    //endregion

    //region Ecr Model Call
    private fun createProductGroup(name: String,
                                   parentGroup: GroupCatalogItemEntity,
                                   printerId: EntityId?,
                                   hexColorCode: String? = null,
                                   iconId: Int? = null) {
        ecrModel.productGroupProvider.add(name,
            parentGroup,
            printerId,
            hexColorCode,
            iconId) { _, error ->
            error?.let {
                showSnack(it.message.toString(), Snack.COLOR_ERROR)
                stopGenerateTask = true
            }
        }
    }

    private fun createProduct(
        name: String,
        vat: VAT,
        group: GroupCatalogItemEntity,
        measuringUnit: MeasuringUnit,
        productClassification: String? = null,
        printerId: EntityId?,
        isStockTracked: Boolean,
        warehouse: WarehouseEntity?,
        minimumStock: BigDecimal?,
        price: BigDecimal,
        buyingPrice: BigDecimal
    ) {
        val warehouseId = warehouse?._id
        val vatIdList = arrayListOf<String>()
        vat.id?.let {
            vatIdList.add(it)
        }

        ecrModel.productProvider.add(
            name,
            price,
            buyingPrice,
            price,
            null,
            vatIdList,
            group,
            measuringUnit,
            productClassification,
            if (warehouseId != null) {
                arrayListOf(warehouseId)
            } else {
                null
            },
            "",
            "",
            printerId,
            null,
            false,
        ) { entity, error ->
            if (error != null) {
                showSnack(error.message.toString(), Snack.COLOR_ERROR)
                stopGenerateTask = true
            } else if (warehouseId != null) {
                entity ?: return@add
                entity._id?.let {
                    ecrModel.stockProvider.add(
                        productId = it,
                        warehouseId = warehouseId,
                        amount = BigDecimal(0),
                        isStockTracked = isStockTracked,
                        minimum = minimumStock,
                        completion = { _, _ -> }
                    )
                }
            }
        }
    }

    private fun createPartner(
        name: String,
        isSupplier: Boolean,
        isClient: Boolean,
        companyId: String? = null,
        vatId: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        phone: String? = null,
        addressLine1: String? = null,
        city: String? = null,
        zipCode: String? = null,
        isVatPayer: Boolean = false,
        birthDate: Date? = null,
        companyInformation: String? = null
    ) {
        ecrModel.partnerProvider.add(
            name,
            isSupplier,
            isClient,
            companyId,
            vatId,
            firstName,
            lastName,
            email,
            addressLine1,
            city,
            zipCode,
            isVatPayer,
            birthDate,
            phone,
            companyInformation,
        ) { entity, error ->
            error?.let {
                showSnack(it.message.toString(), Snack.COLOR_ERROR)
                stopGenerateTask = true
            }
        }
    }
    //endregion

    //region Progress Dialog
    private fun showProgressDialog(entityQuantity: Int) {
        Handler(Looper.getMainLooper()).post {
            dialog = ProgressDialog(context, android.R.style.Theme_Material_Dialog)
            dialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog?.setTitle("Generating data...")
            dialog?.max = entityQuantity
            dialog?.progress = 0
            dialog?.setCancelable(false)
            dialog?.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop") { _, _ ->
                stopGenerateTask = true
            }
            dialog?.show()
        }
    }

    fun hideKeyboard() {
        val imm =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(btnGenerateProducts.windowToken, 0)
    }

    private fun updateProgressDialog(newProgress: Int) {
        Handler(Looper.getMainLooper()).post {
            dialog?.progress = newProgress
        }
    }

    private fun updateProgressDialogTitle(title: String) {
        Handler(Looper.getMainLooper()).post {
            dialog?.setTitle(title)
        }
    }

    private fun closeProgressDialog() {
        Handler(Looper.getMainLooper()).post {
            dialog?.dismiss()
        }
    }
    //endregion
}
