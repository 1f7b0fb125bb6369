/*
 * Hosts the main screen: a bottom navigation bar, a toolbar with back button, logo and text views,
 * and one fragment container whose back stack drives the rest of the UI. onCreate puts a
 * dashbordFragment on the stack under the entry name "home". The navigation listener either adds
 * other fragments on top under entries named "sup" or returns to the latest "home" entry. A
 * back-stack listener then sets the toolbar views and the checked home item from whichever
 * fragment is on top, and onBackPressed lets that fragment handle back first. Two badge views are
 * inflated once and are later attached to the third and fourth navigation items, updated or hidden
 * through public methods.
 */
package tn.poste.myposte;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fragments.BureauDabFragment;
import fragments.EvolutionSicavFragment;
import fragments.ListeBenificaireFragment;
import fragments.ListeImporterCompte;
import fragments.NotificationFragment;
import fragments.ProfileFragment;
import fragments.modifierProfileCcpnet2;
import fragments.modifierProfileCcpnet3;
import fragments.plafondFragment;
import fragments.success_demande_virement;

import model.BottomNavigationViewHelper;

public class DashbordActivity extends AppCompatActivity {
    BottomNavigationView bnv;
    TextView text;
    ImageView logo, back;
    /**
     * Set by the badge methods from child 0 of bnv; it stays null until one of them runs.
     */
    BottomNavigationMenuView menuView;

    /**
     * Inflated once in onCreate and reused, and each is added to its item only while it has no
     * parent.
     */
    private View messageBadge, notificationBadge;
    SharedPreferences myPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashbord);


        final int sdk = android.os.Build.VERSION.SDK_INT;


        bnv = findViewById(R.id.nab_bottom);

        // navListner is a field initialised when the activity is constructed, so it already exists
        // when it is passed here.
        bnv.setOnNavigationItemSelectedListener(navListner);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The first entry is named "home" so the home item can later return to it with
        // popBackStack("home", 0).
        fragmentTransaction.replace(R.id.fragment_container, new dashbordFragment());
        fragmentTransaction.addToBackStack("home");
        fragmentTransaction.commit();
        getSupportFragmentManager().findFragmentByTag("Back");


        Toolbar toolbar = findViewById(R.id.toolbar_dashbord);
        text = toolbar.findViewById(R.id.text);
        logo = toolbar.findViewById(R.id.logo);
        back = toolbar.findViewById(R.id.back);


        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Runs after every push or pop and sets the toolbar for the fragment now on top.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
                // Calls onResume on the top fragment directly, so it refreshes on each back-stack
                // change, including when a pop uncovers it.
                if (current != null)
                    current.onResume();
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // These fragment types hide the back button; any other fragment on top shows
                    // it.
                    if (current instanceof ProfileFragment   || current instanceof NotificationFragment || current instanceof dashbordFragment || current instanceof modifierProfileCcpnet2 || current instanceof modifierProfileCcpnet3 || current instanceof InfoFragment || current instanceof MessageFragment)
                        back.setVisibility(View.GONE);
                    else
                        back.setVisibility(View.VISIBLE);


                    // The logo is only ever hidden here, never shown: for these four fragment
                    // types it keeps whatever state it had.
                    if (!((current instanceof ListeBenificaireFragment  || current instanceof ListeImporterCompte) || (current instanceof BureauDabFragment) || (current instanceof plafondFragment)))
                        logo.setVisibility(View.GONE);


                    // The toolbar text is visible only while EvolutionSicavFragment is on top.
                    if (!(current instanceof EvolutionSicavFragment))
                        text.setVisibility(View.GONE);
                    else
                        text.setVisibility(View.VISIBLE);
                    // Keeps the home item checked when a pop lands back on the dashboard, since a
                    // pop does not pass through the navigation listener.
                    if (current instanceof dashbordFragment)
                        bnv.getMenu().findItem(R.id.nav_home).setChecked(true);

                } else {
                    // With an empty stack there is nothing to go back to, so the button is hidden
                    // whatever is shown.
                    back.setVisibility(View.GONE);

                    if (current instanceof dashbordFragment)
                        bnv.getMenu().findItem(R.id.nav_home).setChecked(true);
                }

            }
        });

        // The commit above is only scheduled, so this count may not include its entry yet; the
        // listener sets the button again once the transaction runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            back.setVisibility(View.VISIBLE);
        else
            back.setVisibility(View.GONE);
        // Looked up once while onCreate runs, so the click handler tests this instance, not the
        // fragment on top at click time.
        final Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment instanceof success_demande_virement) {
                    // Each call goes through this activity's onBackPressed, so its fragment and
                    // stack checks run three times in a row.
                    onBackPressed();
                    onBackPressed();
                    onBackPressed();

                } else
                    onBackPressed();

            }
        });


        BottomNavigationViewHelper.disableShiftMode(bnv);


        // menuView is still null here, so each badge is inflated without a parent and attached to
        // its item later by setBadgeMessage or setBadgeNotification.
        messageBadge = LayoutInflater.from(DashbordActivity.this).inflate(R.layout.badge, menuView, false);
        notificationBadge = LayoutInflater.from(DashbordActivity.this).inflate(R.layout.badge, menuView, false);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myPrefs = getSharedPreferences("Session", MODE_PRIVATE);
        Boolean session = myPrefs.getBoolean("active", false);



    }


    /**
     * Home returns to the dashboard; every other item adds a new fragment on top of the container
     * instead of replacing it, so the screens below stay in place and on the stack.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListner = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            Fragment selectedFragment = null;
            switch (menuItem.getItemId()) {
                case R.id.nav_home:
                    final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    // Name of the top back-stack entry; this read needs at least one entry on the
                    // stack.
                    String name = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                    Log.i("fdfd", "onNavigationItemSelected: " + name);

                    // Tapping home while the dashboard is on top changes nothing.
                    if (!(currentFragment instanceof dashbordFragment)) {


                        // If the top entry is a "home" one but the dashboard is not on top, a
                        // fresh dashboard is pushed as another "home" entry; otherwise
                        // popBackStack("home", 0) removes everything above the latest "home" entry
                        // and keeps that entry, e.g. [home, sup, sup] becomes [home].
                        if (name.matches("home")) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container, new dashbordFragment());
                            fragmentTransaction.addToBackStack("home");
                            fragmentTransaction.commit();
                        } else
                            getSupportFragmentManager().popBackStack("home", 0);
                    }
                    break;
                case R.id.nav_message:
                    selectedFragment = new MessageFragment();

                    break;
                case R.id.nav_notification:
                    selectedFragment = new NotificationFragment();
                    break;
                case R.id.nav_info:
                    selectedFragment = new ProfileFragment();
                    break;
                case R.id.nav_mypost:
                    selectedFragment = new InfoFragment();
                    break;
            }
            // At most one of these four checks matches; for home selectedFragment stays null and
            // none of them runs. Each tap adds a new instance and a new "sup" entry, even for the
            // item already on top.
            if (selectedFragment instanceof ProfileFragment) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, selectedFragment, "Back");
                fragmentTransaction.addToBackStack("sup");
                fragmentTransaction.commit();
            }
            if (selectedFragment instanceof NotificationFragment) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, selectedFragment, "Notif");

                fragmentTransaction.addToBackStack("sup");
                fragmentTransaction.commit();
            }

            if (selectedFragment instanceof InfoFragment) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, selectedFragment, "Info");
                fragmentTransaction.addToBackStack("sup");
                fragmentTransaction.commit();
            }
            if (selectedFragment instanceof MessageFragment) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, selectedFragment, "Message");
                fragmentTransaction.addToBackStack("sup");
                fragmentTransaction.commit();
            }
            // Returning true lets the navigation view mark the tapped item as checked.
            return true;
        }
    };


    @Override
    public void onBackPressed() {
        // Hidden on every back press; nothing in this activity sets the logo visible again.
        logo.setVisibility(View.GONE);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment implementing IOnBackPressed gets the press first; when it returns true the
        // press is consumed and nothing below runs.
        if (!(currentFragment instanceof IOnBackPressed) || !((IOnBackPressed) currentFragment).onBackPressed()) {

            // Handle  back
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof ProfileFragment || currentFragment instanceof NotificationFragment) {
                    // Checks the first menu item by position as the profile or notification screen
                    // is left.
                    bnv.getMenu().getItem(0).setChecked(true);
                }


                if (currentFragment instanceof success_demande_virement) {
                    // These two queued pops and the one done by super.onBackPressed remove three
                    // entries in all, e.g. [home, a, b, success] becomes [home].
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();

                }
                super.onBackPressed();

            } else {
                SharedPreferences myPreferences = this.getSharedPreferences("abonne", MODE_PRIVATE);


                // Inside this branch the count is already zero, so the task is moved to the
                // background and the activity is kept rather than finished.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    moveTaskToBack(true);
                else
                    super.onBackPressed();
            }

        }


    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch event, including moves and touches on the focused field, hides the soft
        // keyboard while a view has focus; the event is then dispatched as usual.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }


    /**
     * Child 0 of the navigation view is its menu view, and index 2 is the third item by position.
     * The badge is attached on the first call only; later calls update its count.
     */
    public void setBadgeMessage(String count) {
        // Assigns the menuView field, which onCreate left null.
        menuView = (BottomNavigationMenuView) bnv.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(2);

        // Set its text
        TextView textViewCount = messageBadge.findViewById(R.id.nbadge);
        textViewCount.setText(count);
        // Visibility is set again because hideBadgeMessage only hides the view and leaves it
        // attached.
        messageBadge.setVisibility(View.VISIBLE);
        // Attach the layout to your item
        if (messageBadge.getParent() == null)
            itemView.addView(messageBadge);


    }

    /**
     * The badge stays attached to its item; the next setBadgeMessage call shows it again with its
     * new count.
     */
    public void hideBadgeMessage() {
        messageBadge.setVisibility(View.GONE);
    }

    /**
     * Same as setBadgeMessage, but for the fourth item (index 3).
     */
    public void setBadgeNotification(String count) {
        menuView = (BottomNavigationMenuView) bnv.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(3);

        // Set its text
        TextView textViewCount = notificationBadge.findViewById(R.id.nbadge);
        textViewCount.setText(count);
        // Shown again here because hideBadgeNotification leaves the view attached but gone.
        notificationBadge.setVisibility(View.VISIBLE);
        // Attach the layout to your item
        if (notificationBadge.getParent() == null)
            itemView.addView(notificationBadge);


    }

    /**
     * Only hides the view; setBadgeNotification shows it again without adding it a second time.
     */
    public void hideBadgeNotification() {
        notificationBadge.setVisibility(View.GONE);
    }


    /**
     * Clearing the bundle after super has filled it drops the saved view and fragment state, so a
     * recreated activity restores nothing and onCreate starts again from a new dashboard entry.
     */
    @Override

    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (outState != null)

            outState.clear();

    }


}
