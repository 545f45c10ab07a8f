// Stand-in for the Navigation library's Fragment.findNavController extension (support-library
// fragments): the controller of the nearest NavHostFragment among the fragment and its parents.
package androidx.navigation.fragment

import android.support.v4.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController as findViewNavController

fun Fragment.findNavController(): NavController {
    var fragment: Fragment? = this
    while (fragment != null) {
        if (fragment is NavHostFragment) return fragment.navController
        fragment = fragment.parentFragment
    }
    return view?.findViewNavController() ?: throw IllegalStateException("Fragment $this does not have a NavController set")
}
