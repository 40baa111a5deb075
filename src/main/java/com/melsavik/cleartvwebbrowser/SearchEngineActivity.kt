/*
 * Shows a Leanback guided-step screen for choosing a search engine. onCreate mounts
 * FirstStepFragment as the root fragment in the activity's content view. The fragment's guidance
 * panel shows the search-preference text and the build version. Its actions list the three engines
 * and mark the one stored in DataStorage.SELECTED_SEARCH_ENGINE. Clicking one of those engines
 * hands that action's id to DataStorage.set_search_engine and closes the activity.
 */
package com.melsavik.cleartvwebbrowser

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

class SearchEngineActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GuidedStepSupportFragment.addAsRoot(this, FirstStepFragment(), android.R.id.content)
    }
    class FirstStepFragment : GuidedStepSupportFragment() {

        override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {

            // The description is the preference text, a blank line, then "v" plus the version name
            // and "(b" plus the version code in parentheses.
            return GuidanceStylist.Guidance(
                    resources.getString(R.string.pref_search),
                "${resources.getString(R.string.pref_search_description)}\n\nv${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE})",
                    null,
                    null)
        }

        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            super.onCreateActions(actions, savedInstanceState)
            // Each action's id is an engine constant from DataStorage widened to Long, so
            // onGuidedActionClicked can match it back. Only the engine equal to
            // SELECTED_SEARCH_ENGINE gets the default label; the others get an empty description.
            var action = GuidedAction.Builder()
                    .id(DataStorage.SEARCH_GOOGLE.toLong())
                    .title(resources.getString(R.string.search_google))
                    .description(if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_GOOGLE)
                        resources.getString(R.string.search_default) else "")
                    .build()
            actions.add(action)

            action = GuidedAction.Builder()
                    .id(DataStorage.SEARCH_DDG.toLong())
                    .title(resources.getString(R.string.search_ddg))
                    .description(if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_DDG)
                        resources.getString(R.string.search_default) else "")
                    .build()
            actions.add(action)

            action = GuidedAction.Builder()
                    .id(DataStorage.SEARCH_BING.toLong())
                    .title(resources.getString(R.string.search_bing))
                    .description(if (DataStorage.SELECTED_SEARCH_ENGINE == DataStorage.SEARCH_BING)
                        resources.getString(R.string.search_default) else "")
                    .build()
            actions.add(action)
        }

        override fun onGuidedActionClicked(action: GuidedAction) {
            // The three checks are independent ifs, and each match stores the id and finishes the
            // activity. An id matching none of them leaves the screen open.
            if (action.id == DataStorage.SEARCH_GOOGLE.toLong()) {
                DataStorage.set_search_engine(action.id)
                requireActivity().finish()
            }
            if (action.id == DataStorage.SEARCH_DDG.toLong()) {
                DataStorage.set_search_engine(action.id)
                requireActivity().finish()
            }
            if (action.id == DataStorage.SEARCH_BING.toLong()) {
                DataStorage.set_search_engine(action.id)
                requireActivity().finish()
            }
        }
    }

}
