/*
 * Reads the product group colours from the config service as ProductGroupColor objects.
 * createConfigurable builds them, and findConfigurables reads them back.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.ProductGroupColor

class ProductGroupColorConfigSection(configService: ConfigService) : ConfigSection<ProductGroupColor>(configService) {
	companion object {
		const val TAG = "ProductGroupColorConfigSection"

		const val SECTION_ID = "productgroupcolor"
	}

	override val sectionId: String = SECTION_ID

	override val validKeys: List<String> = listOf()
	override fun createConfigurable(): ProductGroupColor {
		return ProductGroupColor()
	}

	val allProductGroupColors: List<ProductGroupColor>
		/**
		 * The JvmName stops this getter from clashing on the JVM with the method
		 * getAllProductGroupColors below.
		 */
		@JvmName("allProductGroupColorsValue") get() = getAllProductGroupColors()

	fun getAllProductGroupColors() : List<ProductGroupColor> {
		val configEntities = mutableListOf<ProductGroupColor>()

		for (configEntity in findConfigurables()) {
			configEntities.add(configEntity)
		}

		// Each call builds a new list. sortedBy is stable, so entries with the same colorName keep
		// their found order.
		return configEntities.sortedBy { it.colorName }
	}
}
