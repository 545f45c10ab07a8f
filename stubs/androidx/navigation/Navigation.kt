// Stand-in for the Navigation library's findNavController extensions on Activity and View: the
// controller is the tag of its NavHostFragment's view, found by walking up the view tree.
package androidx.navigation

import android.app.Activity
import android.view.View

fun Activity.findNavController(viewId: Int): NavController =
    (findViewById<View>(viewId) ?: throw IllegalArgumentException("ID does not reference a View inside this Activity"))
        .findNavController()

fun View.findNavController(): NavController {
    var view: View? = this
    while (view != null) {
        (view.tag as? NavController)?.let { return it }
        view = view.parent as? View
    }
    throw IllegalStateException("View $this does not have a NavController set")
}
