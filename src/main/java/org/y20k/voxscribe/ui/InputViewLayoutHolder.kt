/*
 * Inflates the input view layout under a theme-adjusted context and exposes its child views as
 * typed properties, so callers wire up behavior through one holder instead of repeated lookups.
 * Every lookup happens once, when the holder is constructed.
 */
package org.y20k.voxscribe.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import org.y20k.voxscribe.R
import org.y20k.voxscribe.helpers.AppThemeHelper

class InputViewLayoutHolder(context: Context) {
    /**
     * Declared before the lookups because Kotlin runs property initializers in order, and the
     * views below need this inflated tree. A null parent means no container supplies layout params
     * for the root here.
     */
    val rootView: View = LayoutInflater.from(AppThemeHelper.createInputViewContext(context))
        .inflate(R.layout.input_view, null)

    /**
     * Each lookup assigns to a non-null type, so an id missing from the layout fails at
     * construction rather than at first use.
     */
    val recordButton: ExtendedFloatingActionButton = rootView.findViewById(R.id.record_button)
    val settingsButton: MaterialButton = rootView.findViewById(R.id.settings_button)
    val keyboardButton: MaterialButton = rootView.findViewById(R.id.keyboard_button)
    val spaceBarButton: ImageButton = rootView.findViewById(R.id.space_bar_button)
    val backspaceButton: ImageButton = rootView.findViewById(R.id.backspace_button)
    val punctuationRow: LinearLayout = rootView.findViewById(R.id.punctuation_row)
    val punctuationCommaKey: TextView = rootView.findViewById(R.id.punctuation_comma_key)
    val punctuationPeriodKey: TextView = rootView.findViewById(R.id.punctuation_period_key)
    val punctuationQuestionKey: TextView = rootView.findViewById(R.id.punctuation_question_key)
    val punctuationExclamationKey: TextView = rootView.findViewById(R.id.punctuation_exclamation_key)
    val languageSwitcher: MaterialButtonToggleGroup = rootView.findViewById(R.id.language_switcher)
    val languageButtonOne: MaterialButton = rootView.findViewById(R.id.language_button_one)
    val languageButtonTwo: MaterialButton = rootView.findViewById(R.id.language_button_two)
    val statusGroup: Group = rootView.findViewById(R.id.status_group)
    val statusText: TextView = rootView.findViewById(R.id.status_text)
    val noSpeechText: TextView = rootView.findViewById(R.id.no_speech_text)
    val modelWarningView: LinearLayout = rootView.findViewById(R.id.model_warning_view)
    val modelWarningText: TextView = rootView.findViewById(R.id.model_warning_text)

    /**
     * The state list animator is cleared first because it animates elevation on press and would
     * override the zero elevation set next, which keeps the button flat.
     */
    init {
        recordButton.stateListAnimator = null
        recordButton.elevation = 0f
    }
}
