package com.evmeren.Droplet.Utils

import com.evmeren.Droplet.Model.CountryData
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Splits phone numbers into country and national number.
 */
object PhoneNumberParser {

    private val util = PhoneNumberUtil.getInstance()

    /**
     * The country of a full number in E.164 form ("+447700900123"), or null if it cannot be read.
     */
    fun parse(fullNumber: String): CountryData? {
        return try {
            countryData(util.getRegionCodeForNumber(util.parse(fullNumber, null)))
        } catch (e: NumberParseException) {
            null
        }
    }

    /**
     * The country of a national number dialled in the given country, or null if it cannot be read.
     */
    fun parse(countryIso: String, nationalNumber: String): CountryData? {
        return try {
            countryData(util.getRegionCodeForNumber(util.parse(nationalNumber, countryIso.uppercase())))
        } catch (e: NumberParseException) {
            null
        }
    }

    /**
     * The dial code of a country, 0 for an unknown one.
     */
    fun countryCode(countryIso: String): Int = util.getCountryCodeForRegion(countryIso.uppercase())

    private fun countryData(countryIso: String?): CountryData? {
        if (countryIso == null || countryCode(countryIso) == 0) return null
        return CountryData(Locale("", countryIso).displayCountry, countryIso, countryCode(countryIso).toString())
    }
}
