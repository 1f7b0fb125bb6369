/*
 * Shows a search screen where the user picks a start and an end date from the last three months,
 * then opens a results fragment for that range. Each picker listener writes a full timestamp
 * string into strDateb or strDatef and shows only the day in its text field. The search button
 * checks that both strings are set, parses them back to compare their order, and adds them to the
 * fragment's own argument bundle before adding the results fragment on top. The shared toolbar
 * title is set in both onCreateView and onResume.
 */
package fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mylibrary.IOSDialog;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class RechercheExtraitCompte extends Fragment {
 /**
  * Both fields are display only: taps on them open a date picker instead of the keyboard.
  */
 EditText db, df;
 /**
  * An empty string means no date has been picked yet, and the search click checks for exactly
  * that.
  */
 String strDateb ="", strDatef ="";
 /**
  * Both click listeners share this field, so each tap replaces the previous dialog.
  */
 DatePickerDialog picker;
 Button rechercher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recherche_extrait_compte, container, false);
        view.setBackground(getResources().getDrawable(R.drawable.img_4));


        db = view.findViewById(R.id.db);
        df = view.findViewById(R.id.df);
        rechercher = view.findViewById(R.id.rechercher);
        // Without focus the keyboard never opens, but taps still reach the click listeners set
        // below.
        db.setFocusable(false);
        df.setFocusable(false);
        // Assumes the host activity is a DashbordActivity, since any other host fails this cast.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);

        // This changes the default locale for the whole process, which the SimpleDateFormat
        // instances below then use because none is given a locale.
        Locale.setDefault(Locale.FRANCE);
        // The bundle this fragment received is later filled with the dates and passed on to the
        // results fragment.
        final Bundle bundle = getArguments();

        db.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on today's day, month and year; the month is zero-based, as
                // DatePickerDialog expects.
                Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);


                picker = new DatePickerDialog(getContext(), R.style.MyAppCalendarTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                // The time of day is reset to the start of the picked day
                                // before it ends up in strDateb.
                                cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                // For example, monthOfYear 2 and dayOfMonth 5 give a string ending
                                // in -03-05T00:00:00.000, while the field shows only the
                                // yyyy-MM-dd part.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                strDateb = sdf.format(cal.getTime());
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

                                db.setText(sdf1.format(cal.getTime()));
                            }
                        }, year, month, day);
                // No day after the current moment can be picked.
                picker.getDatePicker().setMaxDate(System.currentTimeMillis());
                Calendar threeMonthsAgo = Calendar.getInstance();
                System.out.println("Current Date = " + threeMonthsAgo.getTime());
                // Calendar.add rolls the year back when needed, so the lowest pickable day is
                // three months before now.
                threeMonthsAgo.add(Calendar.MONTH, -3);
                picker.getDatePicker().setMinDate(threeMonthsAgo.getTimeInMillis());
                picker.show();

            }
        });
        df.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                picker = new DatePickerDialog(getContext(), R.style.MyAppCalendarTheme,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                // Keeps the current time of day.
                                cal.set(year, monthOfYear, dayOfMonth);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                strDatef = sdf.format(cal.getTime());
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                                df.setText(sdf1.format(cal.getTime()));
                            }
                        }, year, month, day);
                picker.getDatePicker().setMaxDate(System.currentTimeMillis());
                Calendar threeMonthsAgo = Calendar.getInstance();
                System.out.println("Current Date = " + threeMonthsAgo.getTime());
                threeMonthsAgo.add(Calendar.MONTH, -3);
                picker.getDatePicker().setMinDate(threeMonthsAgo.getTimeInMillis());
                picker.show();
            }
        });

        rechercher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matching the regex "" is true only for an empty string, so both pickers must
                // have been used.
                if (strDateb.matches("")||strDatef.matches(""))
                {showDialog(getResources().getString(R.string.required));}
                else{
                    // The strings are parsed back to Date so the comparison below is by time
                    // rather than by text.
                    SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    Date dateDebut = null;
                    Date dateFin = null;
                    try {
                        dateDebut = pattern.parse(strDateb);
                        dateFin = pattern.parse(strDatef);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                   // A negative result means the end lies before the start; equal dates pass.
                   if (dateFin.compareTo(dateDebut) < 0)
                    {
                         showDialog(getResources().getString(R.string.comparedates));
                    }
                    else
                    {  bundle.putString("db", strDateb);
                        bundle.putString("df",strDatef);
                        bundle.putString("type", "find");
                        Fragment fragment = new Resultat_Recherche_fragment();
                        fragment.setArguments(bundle);
                        FragmentTransaction ft;
                        ft = getFragmentManager().beginTransaction();
                        // The results fragment is added on top of this one rather than replacing
                        // it, and the back stack entry lets back return to this screen.
                        ft.add(R.id.fragment_container, fragment, "Back").addToBackStack("home").commit();}
                }

            }
        });

        title_toolbar.setText("Recherche");

        return view;
    }
    /**
     * Shows the given message with a single OK button that cancels the dialog; it is used for the
     * missing-date and date-order errors.
     */
    public void showDialog(String s) {
        IOSDialog.Builder builder = new IOSDialog.Builder(getContext());
        builder.setMessage(s);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, using the same toolbar lookup as onCreateView.
        Toolbar toolbar = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title_toolbar = toolbar.findViewById(R.id.title_toolbar);
        title_toolbar.setText("Recherche");
    }

}
