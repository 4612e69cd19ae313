package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.core.app.XdPlugin

/**
 * Orders [XdPlugin]s by their title, ignoring case.
 */
class AppsResourceSortInlinedCompareByClosure : Comparator<XdPlugin> {
     override fun compare(a: XdPlugin, b: XdPlugin): Int {
    		// compareValues puts null first, so untitled plugins sort first.
    		return compareValues(a.title?.lowercase(), b.title?.lowercase())
    	}
}
