package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.core.app.XdPlugin

/**
 * Orders [XdPlugin]s by their title in descending order, ignoring case.
 */
class AppsResourceSortInlinedCompareByDescendingClosure : Comparator<XdPlugin> {
     override fun compare(a: XdPlugin, b: XdPlugin): Int {
    		// Swapped arguments reverse the order, so untitled plugins sort last.
    		return compareValues(b.title?.lowercase(), a.title?.lowercase())
    	}
}
