/*
 * Shows a leanback guided-step screen that asks the user to confirm clearing the browsing history,
 * offering a No action and a Yes action. Choosing Yes calls DataStorage.clear_history. Either
 * choice then finishes the activity. The guidance text also shows the app's version name and
 * version code.
 */
package com.melsavik.cleartvwebbrowser

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

class ClearHistoryActivity : FragmentActivity() {

    /**
     * The only step of this flow, added as the root fragment in onCreate.
     */
    class FirstStepFragment : GuidedStepSupportFragment() {
        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
            val title = resources.getString(R.string.pref_clear_history)
            // The description is followed by a blank line, then the version name after a "v" and
            // the version code after a "b" in parentheses.
            val description = resources.getString(R.string.pref_clear_history_description) + "\n\nv${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE})"
            return GuidanceStylist.Guidance(title,
                    description,
                    null,
                    null)
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            super.onCreateActions(actions, savedInstanceState)

            // No is added before Yes, so it appears first in the list.
            var action = GuidedAction.Builder()
                    .id(DataStorage.CLEAR_NO.toLong())
                    .title(resources.getString(R.string.clear_no))
                    .build()
            actions.add(action)

            action = GuidedAction.Builder()
                    .id(DataStorage.CLEAR_YES.toLong())
                    .title(resources.getString(R.string.clear_yes))
                    .build()
            actions.add(action)
        }

        /**
         * Action ids are compared with the same Long conversions of the DataStorage constants used
         * to build the actions; any other id does nothing.
         */
        override fun onGuidedActionClicked(action: GuidedAction) {
            if (action.id == DataStorage.CLEAR_NO.toLong()) {
                requireActivity().finish()
            }
            if (action.id == DataStorage.CLEAR_YES.toLong()) {
                // History is cleared before the activity finishes, so the caller sees the change
                // when it resumes.
                DataStorage.clear_history()
                requireActivity().finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Display the GuidedStepSupportFragment.
        GuidedStepSupportFragment.addAsRoot(this, FirstStepFragment(), android.R.id.content)
    }
}
