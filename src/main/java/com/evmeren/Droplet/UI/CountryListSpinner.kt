package com.evmeren.Droplet.UI

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.evmeren.Droplet.Model.CountryData
import com.evmeren.Droplet.Utils.PhoneNumberParser
import java.util.Locale

/**
 * The phone screen's country-code button. It starts on the device's country and shows the
 * selected country with its dial code, e.g. "GB +44".
 */
class CountryListSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatButton(context, attrs) {

    lateinit var selectedCountryInfo: CountryData
        private set

    init {
        loadFromBundle(null)
    }

    /**
     * Selects the country stored under "extra_country_iso", else the device's country.
     */
    fun loadFromBundle(bundle: Bundle?) {
        val countryIso = bundle?.getString("extra_country_iso") ?: Locale.getDefault().country.ifEmpty { "US" }
        setCountry(Locale("", countryIso), PhoneNumberParser.countryCode(countryIso).toString())
    }

    fun setCountry(locale: Locale, dialCode: String) {
        selectedCountryInfo = CountryData(locale.displayCountry, locale.country, dialCode)
        text = "${locale.country} +$dialCode"
    }
}
