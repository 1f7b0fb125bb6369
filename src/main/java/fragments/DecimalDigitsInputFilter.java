/*
 * Input filter that keeps decimal entries within digit limits, testing the whole text an edit
 * would produce against a pattern compiled once in the constructor.
 */
package fragments;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rejects an edit when the text it would produce does not match the pattern. For (6, 3) it
 * builds "[0-9]{0,6}+((\\.[0-9]{0,3})?)||(\\.)?".
 */
class DecimalDigitsInputFilter implements InputFilter {


    private Pattern mPattern;


    DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // For (6, 3), typing "6" after "12.345" gives "12.3456", which fails the pattern, so
        // returning "" drops the insertion; null keeps the edit as typed.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (!matcher.matches())
            return "";
        return null;
    }

}
