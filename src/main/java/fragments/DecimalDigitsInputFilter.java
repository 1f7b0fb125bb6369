package fragments;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rejects an edit when the text already in the field does not match the pattern. For (6, 3) it
 * builds "[0-9]{0,5}+((\\.[0-9]{0,2})?)||(\\.)?".
 */
class DecimalDigitsInputFilter implements InputFilter {


    private Pattern mPattern;


    DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Returning "" drops the inserted characters. Returning null keeps the source as typed.
        Matcher matcher = mPattern.matcher(dest);
        if (!matcher.matches())
            return "";
        return null;
    }

}
