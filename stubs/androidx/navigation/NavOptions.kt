// Stand-in for the Navigation library's NavOptions: only popUpTo (with inclusive) and its Builder.
package androidx.navigation

class NavOptions internal constructor(val popUpTo: Int, val isPopUpToInclusive: Boolean) {
    class Builder {
        private var popUpTo = 0
        private var inclusive = false

        fun setPopUpTo(destinationId: Int, inclusive: Boolean): Builder {
            popUpTo = destinationId
            this.inclusive = inclusive
            return this
        }

        fun build() = NavOptions(popUpTo, inclusive)
    }
}
