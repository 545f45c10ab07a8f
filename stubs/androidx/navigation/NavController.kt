// Stand-in for the Navigation library's NavController, on support-library fragments: navigates by
// action or destination id (arguments merged over the destination's defaults, popUpTo from the
// action or NavOptions), pops, and switches graphs. The start destination is the host's root
// fragment (no back-stack entry); every other destination is one back-stack entry of the host's
// child FragmentManager, named by its destination id. Transactions and pops are queued on the
// fragment manager, which runs them on the main looper after the caller returns.
package androidx.navigation

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

private const val ROOT_TAG = "androidx.navigation.root"

class NavController internal constructor(
    private val context: Context,
    private val fragments: FragmentManager,
    private val containerId: Int
) {
    private var graphOrNull: NavGraph? = null
    internal var graphResId = 0
        private set
    /** Destination id of the root fragment, 0 when there is none. */
    internal var root = 0
        private set
    /** The root, then one destination id per back-stack entry (pending transactions included). */
    private val stack = ArrayList<Int>()

    val graph: NavGraph get() = graphOrNull ?: throw IllegalStateException("You must call setGraph() before calling getGraph()")

    val currentDestination: NavDestination? get() = stack.lastOrNull()?.let { graphOrNull?.find(it) }

    init {
        // The back button pops the child back stack directly (the host is the primary navigation fragment).
        fragments.addOnBackStackChangedListener { sync() }
    }

    fun setGraph(graphResId: Int) {
        popTo(0)
        load(graphResId)
        push(graph.startDestination, null)
    }

    /** Reads the graph again after the host was recreated; the fragment manager restored its own back stack. */
    internal fun restore(graphResId: Int, root: Int) {
        load(graphResId)
        this.root = root
        sync()
    }

    private fun load(graphResId: Int) {
        graphOrNull = inflateGraph(context.resources, graphResId)
        this.graphResId = graphResId
    }

    fun navigate(resId: Int) = navigate(resId, null, null)

    fun navigate(resId: Int, args: Bundle?) = navigate(resId, args, null)

    fun navigate(resId: Int, args: Bundle?, navOptions: NavOptions?) {
        val action = (currentDestination ?: graph).findAction(resId)
        val options = navOptions ?: action?.let { NavOptions(it.popUpTo, it.popUpToInclusive) }
        val destId = action?.destinationId ?: resId
        if (graph.find(destId) == null) throw IllegalArgumentException("Navigation destination ${name(destId)} is unknown to this NavController")
        if (options != null && options.popUpTo != 0) {
            stack.lastIndexOf(options.popUpTo).takeIf { it >= 0 }?.let { popTo(if (options.isPopUpToInclusive) it else it + 1) }
        }
        push(destId, args)
    }

    fun popBackStack(): Boolean {
        if (stack.size < 2) return false
        popTo(stack.size - 1)
        return true
    }

    fun popBackStack(destinationId: Int, inclusive: Boolean): Boolean {
        val index = stack.lastIndexOf(destinationId)
        val keep = if (inclusive) index else index + 1
        if (index < 0 || keep >= stack.size) return false
        popTo(keep)
        return true
    }

    fun navigateUp() = popBackStack()

    /** Adds the destination (a graph's start destination for a graph) as root or as a back-stack entry. */
    private fun push(destId: Int, args: Bundle?) {
        var dest = graph.find(destId)!!
        while (dest is NavGraph) dest = dest.find(dest.startDestination) ?: throw IllegalStateException("Graph ${name(dest.id)} has no start destination")
        val merged = if (dest.defaults == null && args == null) null
            else Bundle().apply { dest.defaults?.let { putAll(it) }; args?.let { putAll(it) } }
        val fragment = Fragment.instantiate(context, dest.className!!, merged)
        val transaction = fragments.beginTransaction().setReorderingAllowed(true)
        if (stack.isEmpty()) {
            transaction.replace(containerId, fragment, ROOT_TAG)
            root = dest.id
        } else {
            transaction.replace(containerId, fragment).addToBackStack(Integer.toString(dest.id))
        }
        transaction.commit()
        stack.add(dest.id)
    }

    /** Pops back-stack entries until [keep] destinations remain; keep 0 also removes the root. */
    private fun popTo(keep: Int) {
        while (stack.size > maxOf(keep, 1)) {
            fragments.popBackStack()
            stack.removeAt(stack.size - 1)
        }
        if (keep == 0 && stack.isNotEmpty()) {
            fragments.findFragmentByTag(ROOT_TAG)?.let { fragments.beginTransaction().remove(it).commit() }
            stack.clear()
            root = 0
        }
    }

    private fun sync() {
        stack.clear()
        if (root != 0) stack.add(root)
        for (i in 0 until fragments.backStackEntryCount) fragments.getBackStackEntryAt(i).name?.toIntOrNull()?.let { stack.add(it) }
    }

    private fun name(id: Int) = try { context.resources.getResourceName(id) } catch (e: Exception) { id.toString() }
}
