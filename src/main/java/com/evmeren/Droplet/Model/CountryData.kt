package com.evmeren.Droplet.Model

/**
 * A country for phone numbers: its name, ISO code (e.g. "GB") and dial code (e.g. "44").
 */
data class CountryData(val countryName: String, val countryIso: String, val dialCode: String)
