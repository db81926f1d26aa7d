package org.y20k.voxscribe

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, its host here, and prints what its two screens show: the
 * settings screen (MainActivity) and the keyboard's input view on a text field. A launcher, not a
 * test: it asserts nothing, and Robolectric's JUnit runner is only the way into its sandbox.
 */
object StartApp {

    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Screens::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Screens {
        @Test
        fun show() {
            // the Voxscribe application is created from the manifest before this runs
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // the model check runs on a thread of its own, then shows the banner
            waitFor { activity.findViewById<View>(R.id.model_warning_banner).visibility == View.VISIBLE }
            println("== Settings screen (MainActivity)")
            printViews(activity.findViewById(R.id.model_warning_banner))
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment
            printPreferences(fragment.preferenceScreen, "")

            println("== Keyboard (VoxscribeInputMethodService) on a text field")
            val service = Robolectric.buildService(VoxscribeInputMethodService::class.java).create().get()
            val view = service.onCreateInputView()
            val info = EditorInfo()
            (service.onCreateInputMethodInterface() as InputMethod).startInput(EditText(activity).onCreateInputConnection(info), info)
            printViews(view)
        }

        private fun printPreferences(group: PreferenceGroup, indent: String) {
            for (i in 0 until group.preferenceCount) {
                val preference: Preference = group.getPreference(i)
                if (preference is PreferenceGroup) {
                    println("$indent${preference.title}")
                    printPreferences(preference, "$indent  ")
                    continue
                }
                val summary = (preference as? TwoStatePreference)?.let { if (it.isChecked) it.summaryOn else it.summaryOff } ?: preference.summary
                val state = if (!preference.isVisible) " [hidden]" else if (!preference.isEnabled) " [disabled]" else ""
                println("$indent${preference.title}${summary?.let { ": $it" } ?: ""}$state")
            }
        }

        private fun printViews(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view.id != View.NO_ID) {
                val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
                val description = view.contentDescription?.let { " ($it)" } ?: ""
                println("${view.resources.getResourceEntryName(view.id)} [${view.javaClass.simpleName}]$text$description")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
        }
    }
}
