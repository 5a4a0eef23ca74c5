/*
 * Contract for the company and establishment settings screen. It exposes getter and setter pairs
 * for each text field and switch so the presenter can fill and read them, and callbacks that
 * report save results. Bundle-based load and save pairs let the screen keep its inputs, config
 * flags and switch states across a saved instance state.
 */
package com.torratix.ecr.screenSettings.companyEstablishment

import android.os.Bundle

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model

interface CompanyEstablishmentView : BaseView<CompanyEstablishmentPresenter> {

    /**
     * Source of the config sections that the presenter reads in reload and writes in the save
     * methods.
     */
    fun getModel(): Model

    fun setCompanyId(text: String)
    fun getCompanyId(): String

    fun setVatId(text: String)
    fun getVatId(): String

    fun setCompanyName(text: String)
    fun getCompanyName(): String

    fun setZipPostalCode(text: String)
    fun getZipCode(): String

    fun setCity(text: String)
    fun getCity(): String

    fun setAddressLine1(text: String)
    fun getAddressLine1(): String

    fun setPrintVat(checked: Boolean)
    fun getPrintVatSwitchChecked(): Boolean
    fun setVatPayer(checked: Boolean)
    fun getVatPayerSwitchChecked(): Boolean

    fun setEstablishmentName(text: String)
    fun getEstablishmentCompanyName(): String

    fun setEstablishmentAddressLine1(text: String)
    fun getEstablishmentAddressLine1(): String

    fun setEstablishmentZipPostalCode(text: String)
    fun getEstablishmentZipCode(): String

    fun setEstablishmentCity(text: String)
    fun getEstablishmentCity(): String

    fun setEstablishmentMark(text: String)
    fun getEstablishmentMark(): String

    fun setEstablishmentPostMark(text: String)
    fun getEstablishmentPosMark(): String

    /**
     * Device name has only a setter, so it is shown but never saved by the presenter.
     */
    fun setDeviceName(text: String)
    fun setPrintVatSwitchListener()
    fun setVatPayerSwitchListener()

    /**
     * The input-error checks belong to the view, and the presenter writes whatever the getters
     * return.
     */
    fun companyContainsInputError(): Boolean
    fun establishmentContainsInputError(): Boolean
    fun addTextChangeListeners()
    fun reloadIfNoChanges()

    /**
     * Receives the error from the config write, or null when none was reported.
     */
    fun onCompanyValuesSaved(error: ECRError?)
    fun onEstablishmentValuesSaved(error: ECRError?)

    /**
     * Each load method takes the bundle written by the save method of the same pair.
     */
    fun loadVariablesFromOutState(savedInstanceState: Bundle)
    fun saveVariablesToOutState(outState: Bundle)

    fun loadSaveCompanyConfig(savedInstanceState: Bundle)
    fun saveSaveCompanyConfig(outState: Bundle)

    fun loadSaveEstablishmentConfig(savedInstanceState: Bundle)
    fun saveSaveEstablishmentConfig(outState: Bundle)

    fun loadSaveDeviceConfig(savedInstanceState: Bundle)
    fun saveSaveDeviceConfig(outState: Bundle)

    fun savePrintVatSwitch(outState: Bundle)
    fun loadPrintVatSwitchState(savedInstanceState: Bundle)
    fun saveVatPayerSwitchState(outState: Bundle)
    fun loadVatPayerSwitchState(savedInstanceState: Bundle)
    /**
     * Toggles the print-VAT switch, whose setter and getter are paired with setPrintVat and
     * getPrintVatSwitchChecked.
     */
    fun toggleVatPrintSwitch()
}
