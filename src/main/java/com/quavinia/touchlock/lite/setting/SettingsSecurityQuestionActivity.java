/*
 * Lets the user pick a security question and type an answer, then saves both to the preference
 * store and finishes with RESULT_OK. The spinner is wrapped in a header adapter whose position 0
 * is a hint row, so stored indexes are spinner positions minus one and -1 means no question was
 * chosen. A previously saved question is preselected in onCreate, and its answer is put into the
 * field by the first selection callback. The save button is shown only while the trimmed answer is
 * non-empty.
 */
package com.quavinia.touchlock.lite.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.HeaderSpinnerAdapter;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

public class SettingsSecurityQuestionActivity extends BaseAppCompatActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private Spinner questionSpinner;
    private TextInputLayout answerContainer;
    private View descriptionView;
    private EditText answerField;
    private TextView saveButton;
    /**
     * Holds the stored answer until the first onItemSelected call uses it up.
     */
    private String savedAnswer;

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text keeps the button hidden, matching the empty check in onClick.
        saveButton.setVisibility(s.toString().trim().length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
        // The answer is trimmed before saving, so "  blue " is stored as "blue".
        String answer = answerField.getText().toString().trim();
        if (TextUtils.isEmpty(answer)) {
            return;
        }
        PreferenceStore pref = RemoteConfigManager.getInstance().getPreferenceStore();
        // Subtracting one undoes the header row: position 3 is saved as index 2, and the hint row
        // would be saved as -1.
        pref.setSecurityQuestionIndex(questionSpinner.getSelectedItemPosition() - 1);
        pref.setSecurityAnswer(answer);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_security_question);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.settings_unlock_method);
            }
        });
        questionSpinner = findViewById(R.id.questions);
        questionSpinner.setOnItemSelectedListener(this);
        String[] questions = getResources().getStringArray(R.array.pincode_security_questions);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.layout_spinner_security_questions, R.id.title, questions);
        adapter.setDropDownViewResource(R.layout.layout_spinner_security_questions_drop_down_item);
        questionSpinner.setAdapter(new HeaderSpinnerAdapter(adapter,R.layout.layout_spinner_security_questions_hint,this));
        answerContainer = findViewById(R.id.answer_container);
        answerField = findViewById(R.id.answer);
        answerField.addTextChangedListener(this);
        descriptionView = findViewById(R.id.description);
        saveButton = findViewById(R.id.btn);
        saveButton.setOnClickListener(this);

        int questionIndex = RemoteConfigManager.getInstance().getPreferenceStore().getSecurityQuestionIndex();
        // An index of -1 or less means nothing was saved, so the spinner stays on the hint row and
        // savedAnswer stays null.
        if (questionIndex > -1) {
            savedAnswer = RemoteConfigManager.getInstance().getPreferenceStore().getSecurityAnswer();
            // Index 2 selects position 3, skipping the header row.
            questionSpinner.setSelection(questionIndex + 1);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the first callback gets the stored answer. savedAnswer is then set to empty, so
        // each later change of question clears the typed answer.
        answerField.setText(savedAnswer);
        savedAnswer = "";
        // The hint row hides the answer field and shows the description instead.
        if (position == 0) {
            answerContainer.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            answerContainer.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
