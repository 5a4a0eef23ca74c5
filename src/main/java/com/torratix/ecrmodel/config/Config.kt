/*
 * Builds each configuration section once when a Config is created, from one shared ConfigService,
 * and exposes each section as a property. It also builds a map from section id to section that
 * holds those same instances, so a lookup by id and the named property return the same object.
 * Only paymentMethods and tosConfigSection also receive the Model. Kotlin runs property
 * initializers in declaration order, so the registry must stay below every section it references.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.sections.BusinessOptionsConfigSection
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.CurrencyConfigSection
import com.torratix.ecrmodel.config.sections.DeviceConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.FiscalizationConfigSection
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.LicenseConfigSection
import com.torratix.ecrmodel.config.sections.LocalConfigSection
import com.torratix.ecrmodel.config.sections.MeasuringUnitConfigSection
import com.torratix.ecrmodel.config.sections.PaymentMethodsConfigSection
import com.torratix.ecrmodel.config.sections.ProductGroupColorConfigSection
import com.torratix.ecrmodel.config.sections.ReceiptsConfigSection
import com.torratix.ecrmodel.config.sections.ReturnablePackagingSection
import com.torratix.ecrmodel.config.sections.SoftPosConfigSection
import com.torratix.ecrmodel.config.sections.TableConfigSection
import com.torratix.ecrmodel.config.sections.TableLocationConfigSection
import com.torratix.ecrmodel.config.sections.TakeawayConfigSection
import com.torratix.ecrmodel.config.sections.TosConfigSection
import com.torratix.ecrmodel.config.sections.UsersConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection

/**
 * Both constructor arguments are plain parameters, not properties, so they are used only while the
 * initializers below run. Config keeps no reference of its own to the service or the model.
 */
class Config(configService: ConfigService, ecrModel: Model) {

    /**
     * Each initializer runs once, top to bottom, at construction, so every caller of this Config
     * shares these section instances rather than getting fresh ones.
     */
    val general = GeneralConfigSection(configService)
    val vats = VatsConfigSection(configService)
    val company = CompanyConfigSection(configService)
    val establishment = EstablishmentConfigSection(configService)
    val device = DeviceConfigSection(configService)
    val users = UsersConfigSection(configService)
    /**
     * Apart from tosConfigSection further down, this is the only section given the Model as well
     * as the service.
     */
    val paymentMethods = PaymentMethodsConfigSection(configService, ecrModel)
    val measuringUnit = MeasuringUnitConfigSection(configService)
    val fiscalization = FiscalizationConfigSection(configService)
    val currency = CurrencyConfigSection(configService)
    val licence = LicenseConfigSection(configService)
    val local = LocalConfigSection(configService)
    val table = TableConfigSection(configService)
    val tableLocation = TableLocationConfigSection(configService)
    val productGroupColor = ProductGroupColorConfigSection(configService)
    val returnablePackaging = ReturnablePackagingSection(configService)
    val businessOptions = BusinessOptionsConfigSection(configService)
    val takeaway = TakeawayConfigSection(configService)
    val receipts = ReceiptsConfigSection(configService)
    val tosConfigSection = TosConfigSection(configService, ecrModel)
    val softpos = SoftPosConfigSection(configService)

    /**
     * Sections keyed by their own sectionId, for lookup by id. mapOf keeps the last entry
     * when two ids are equal, so each section must report a distinct id or an earlier one silently
     * drops out. productGroupColor and returnablePackaging are built above but have no entry here,
     * so a lookup by their id returns null.
     */
    val configSectionRegistry: Map<String, ConfigSection<*>> = mapOf(
        general.sectionId to general,
        vats.sectionId to vats,
        company.sectionId to company,
        establishment.sectionId to establishment,
        device.sectionId to device,
        users.sectionId to users,
        paymentMethods.sectionId to paymentMethods,
        measuringUnit.sectionId to measuringUnit,
        fiscalization.sectionId to fiscalization,
        currency.sectionId to currency,
        licence.sectionId to licence,
        local.sectionId to local,
        table.sectionId to table,
        tableLocation.sectionId to tableLocation,
        businessOptions.sectionId to businessOptions,
        takeaway.sectionId to takeaway,
        receipts.sectionId to receipts,
        tosConfigSection.sectionId to tosConfigSection,
        softpos.sectionId to softpos,
        )


}
