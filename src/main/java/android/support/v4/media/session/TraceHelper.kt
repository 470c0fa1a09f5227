package android.support.v4.media.session

import android.os.Build
import android.os.Trace

/** Platform trace helpers. */
object TraceHelper {
    /** Longest section name that Trace.beginSection takes. */
    private const val MAX_SECTION_NAME_LENGTH = 127

    /** Whether platform tracing is on; before API 29 it can't be asked, and counts as off. */
    fun isEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled()

    /** The label cut to the length that a trace section name may have. */
    fun sectionName(label: String): String = label.take(MAX_SECTION_NAME_LENGTH)
}
