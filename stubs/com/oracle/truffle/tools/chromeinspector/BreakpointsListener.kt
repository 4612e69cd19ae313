// Stand-in for the breakpoint listener of the maker's patched GraalVM chrome inspector: the upstream inspector has
// no such hook, so nothing calls it (InspectServerSession.create takes no listener upstream).
package com.oracle.truffle.tools.chromeinspector

import com.oracle.truffle.api.debug.Breakpoint
import com.oracle.truffle.api.debug.DebuggerSession

interface BreakpointsListener {
    fun canSuspend(session: DebuggerSession?): Boolean

    fun onBreakpointSuspend(session: DebuggerSession?)

    fun onBreakpointResume(session: DebuggerSession?)

    fun onBreakpointCreate(breakpointId: Int, location: String?)

    fun onBreakpointDispose(location: String?, breakpointId: Int, breakpoints: MutableList<Breakpoint>?)

    fun onBreakpointDispose(location: String?)
}
