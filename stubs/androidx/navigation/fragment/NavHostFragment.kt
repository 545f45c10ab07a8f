// Stand-in for the Navigation library's NavHostFragment, as a support-library Fragment: reads
// app:navGraph and app:defaultNavHost from its <fragment> tag, hosts the destinations in its child
// FragmentManager, and (as default host) takes the back button as primary navigation fragment.
package androidx.navigation.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.navigation.APP
import androidx.navigation.NavController

class NavHostFragment : Fragment() {
    private var graphResId = 0
    private var defaultNavHost = false

    lateinit var navController: NavController
        private set

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        graphResId = attrs.getAttributeResourceValue(APP, "navGraph", 0)
        defaultNavHost = attrs.getAttributeBooleanValue(APP, "defaultNavHost", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navController = NavController(requireContext(), childFragmentManager, id)
        if (defaultNavHost) requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit()
        if (savedInstanceState != null) navController.restore(savedInstanceState.getInt("graph"), savedInstanceState.getInt("root"))
        else if (graphResId != 0) navController.setGraph(graphResId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).also {
            it.id = id
            // The controller goes in the view's plain tag, which findNavController reads; the
            // library stores it under its own keyed tag instead.
            it.tag = navController
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the graph id and root are saved here, while the library saves the NavController's
        // full state, back stack included.
        outState.putInt("graph", navController.graphResId)
        outState.putInt("root", navController.root)
    }
}
