// Stand-in for the Navigation library's NavDestination, NavGraph and graph inflater: destinations
// (id, fragment class name, actions, argument defaults) and graphs (startDestination, child nodes)
// read from res/navigation XML: fragment, action, argument, nested navigation and include.
package androidx.navigation

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Bundle
import org.xmlpull.v1.XmlPullParser

private const val ANDROID = "http://schemas.android.com/apk/res/android"
internal const val APP = "http://schemas.android.com/apk/res-auto"

internal class NavAction(val destinationId: Int, val popUpTo: Int, val popUpToInclusive: Boolean)

open class NavDestination(val id: Int) {
    var parent: NavGraph? = null
        internal set
    internal var className: String? = null
    internal var defaults: Bundle? = null
    internal val actions = HashMap<Int, NavAction>()

    /** This destination's action with that id, else the nearest enclosing graph's (global) one. */
    internal fun findAction(actionId: Int): NavAction? = actions[actionId] ?: parent?.findAction(actionId)
}

class NavGraph(id: Int) : NavDestination(id) {
    var startDestination = 0
    private val nodes = ArrayList<NavDestination>()

    internal fun add(node: NavDestination) {
        node.parent = this
        nodes.add(node)
    }

    /** The node with that id in this graph or any graph nested in it. */
    internal fun find(destId: Int): NavDestination? {
        if (destId == id) return this
        for (node in nodes) (if (node is NavGraph) node.find(destId) else node.takeIf { it.id == destId })?.let { return it }
        return null
    }
}

internal fun inflateGraph(res: Resources, graphResId: Int): NavGraph {
    val parser = res.getXml(graphResId)
    try {
        while (parser.next() != XmlPullParser.START_TAG) { }
        return readNode(res, parser) as NavGraph
    } finally {
        parser.close()
    }
}

private fun readNode(res: Resources, p: XmlResourceParser): NavDestination {
    val id = p.getAttributeResourceValue(ANDROID, "id", 0)
    val node = if (p.name == "navigation") NavGraph(id).also { it.startDestination = p.getAttributeResourceValue(APP, "startDestination", 0) }
        else NavDestination(id).also { it.className = p.getAttributeValue(ANDROID, "name") }
    val depth = p.depth
    while (true) {
        val type = p.next()
        if (type == XmlPullParser.END_DOCUMENT || type == XmlPullParser.END_TAG && p.depth == depth) return node
        if (type != XmlPullParser.START_TAG || p.depth != depth + 1) continue
        when (p.name) {
            "action" -> node.actions[p.getAttributeResourceValue(ANDROID, "id", 0)] = NavAction(
                p.getAttributeResourceValue(APP, "destination", 0),
                p.getAttributeResourceValue(APP, "popUpTo", 0),
                p.getAttributeBooleanValue(APP, "popUpToInclusive", false))
            "argument" -> readArgument(p, node.defaults ?: Bundle().also { node.defaults = it })
            "include" -> (node as NavGraph).add(inflateGraph(res, p.getAttributeResourceValue(APP, "graph", 0)))
            else -> (node as NavGraph).add(readNode(res, p))
        }
    }
}

/** Puts the argument's default into [into]; an argument without one (or with @null) adds no value. */
private fun readArgument(p: XmlResourceParser, into: Bundle) {
    val name = p.getAttributeValue(ANDROID, "name") ?: return
    val value = p.getAttributeValue(ANDROID, "defaultValue")
    if (value == null || value.startsWith("@")) return
    when (p.getAttributeValue(APP, "argType")) {
        "integer" -> into.putInt(name, value.toInt())
        "long" -> into.putLong(name, value.removeSuffix("L").toLong())
        "float" -> into.putFloat(name, value.toFloat())
        "boolean" -> into.putBoolean(name, value.toBoolean())
        else -> into.putString(name, value)
    }
}
