package fragment.errors

import androidx.fragment.app.Fragment

/** Base class for exceptions tied to a fragment. */
abstract class FragmentException(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
