/*
 * Keeps a view enabled only while the watched text passes a caller-supplied check, which is run
 * again on every text change.
 */
package kr.co.zalnevik.bigmoney.main.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class InputEnabler implements TextWatcher {
    final String TAG = "InputEnabler";

    View enabledView;
    InputChecker inputChecker;

    public InputEnabler(View enabledView, InputChecker inputChecker){
        this.enabledView = enabledView;
        // Starts disabled, so text already in the field cannot enable the view until the next
        // change.
        this.enabledView.setEnabled(false);
        this.inputChecker = inputChecker;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
        // For example, a checker testing length >= 4 enables the view on the fourth character and
        // disables it when one is deleted.
        enabledView.setEnabled(inputChecker.check(text));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public interface InputChecker{
        boolean check(CharSequence text);
    }
}
