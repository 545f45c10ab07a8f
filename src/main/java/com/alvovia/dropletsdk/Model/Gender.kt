package com.alvovia.dropletsdk.Model

enum class Gender constructor(val rawValue: Long) {
    male(1L shl 0),
    female(1L shl 1),
    maleAndFemale(male.rawValue.or(female.rawValue));

    /**
     * If other enum value is contained in this one, return true.
     *
     * @param gender Gender to check
     * @return Return true if gender is contained in this gender.
     */
    fun contains(gender: Gender): Boolean {
        return rawValue.and(gender.rawValue) != 0L
    }

    companion object {

        /**
         * Get gender from raw value.
         *
         * @param rawValue Gender raw value
         * @return Return gender found or null
         */
        fun from(rawValue: Long?): Gender? {
            for (gender in Gender.values()) {
                val iValue = gender.rawValue
                if (rawValue != null && iValue == rawValue)
                    return gender
            }

            return null
        }
    }
}
