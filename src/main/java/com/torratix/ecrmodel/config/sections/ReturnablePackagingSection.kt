/*
 * Reads the returnable packaging config. It gives the stored packaging entries and the default VAT
 * id item as a list.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.entities.ReturnablePackaging

class ReturnablePackagingSection(configService: ConfigService) : ConfigSection<ReturnablePackaging>(configService) {
	companion object {
		const val TAG = "ReturnablePackagingSection"

		const val SECTION_ID = "returnablepackaging"
	}

	override val sectionId: String = SECTION_ID

	override val validKeys: List<String> = ArrayList()

	override fun createConfigurable(): ReturnablePackaging {
		return ReturnablePackaging()
	}

	/**
	 * Entries come back in the order findConfigurables yields them, with no sorting.
	 */
	fun getPredefinedReturnablePackaging(): List<ReturnablePackaging> {
		val configEntities = mutableListOf<ReturnablePackaging>()

		for (configEntity in findConfigurables()) {
			configEntities.add(configEntity)
		}

		return configEntities
	}

	/**
	 * The JvmName stops this getter from clashing with the method getPredefinedVatID below.
	 */
	val predefinedVatID: List<String>?
		@JvmName("predefinedVatIDValue") get() = getPredefinedVatID()

	/**
	 * Returns null if the item or its value is missing. It returns an empty list if the value is
	 * not a String. For example, "A" gives ["A"], while 5 gives [].
	 */
	fun getPredefinedVatID(): List<String>? {
		val defaultVatItem = findConfigItem("default_vatid") ?: return null
		val vat = defaultVatItem.value ?: return null

		val vatOptions = mutableListOf<String>()
		if (vat is String) {
			vatOptions.add(vat)
		}
		return vatOptions
	}
}
