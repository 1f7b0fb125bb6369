/*
 * Shows the about screen, with a link that opens a web page in a browser through ACTION_VIEW and a
 * phone entry that places a call. callPhoneNumber requests CALL_PHONE at runtime when it is
 * missing and then returns. onRequestPermissionsResult then calls callPhoneNumber again once the
 * permission is granted. The toolbar title is set on create and on resume, as in the other
 * dashboard menus.
 */
package fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import tn.poste.myposte.DashbordActivity;
import tn.poste.myposte.R;

public class AproposFragment extends Fragment {
    TextView web ;
    TextView mobile ;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.apropos_fragment, container, false);
        v.setBackground(getResources().getDrawable(R.drawable.img_4));
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("A PROPOS");
        web = v.findViewById(R.id.web);
        mobile = v.findViewById(R.id.tel);
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://portal.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1828 is used both as the number dialled and as the permission request code,
                // because callPhoneNumber passes num to requestPermissions.
                callPhoneNumber(1828);
            }
        });
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        Toolbar t = ((DashbordActivity) getActivity()).findViewById(R.id.toolbar_dashbord);
        TextView title = t.findViewById(R.id.title_toolbar);
        title.setText("A PROPOS");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code matches only the request made by callPhoneNumber(1828), since the dialled
        // number doubles as the request code.
        if(requestCode == 1828){
            // The result arrays are empty when the request was cancelled
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // After the grant, the checkSelfPermission test in callPhoneNumber passes, so this
                // second call sends the intent instead of asking again.
                callPhoneNumber(1828);
            }else{
                Log.e("ssdsd" , "Permission not Granted");
            }
        }
    }

    /**
     * On API 23 and above, CALL_PHONE must be granted at runtime. If it is missing, the method
     * asks for it and returns without calling. On older versions the permission comes from the
     * manifest at install, so the intent is sent directly.
     */
    public void callPhoneNumber(int num ) {
        try {
            if(Build.VERSION.SDK_INT > 22) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, num);
                    return;
                }
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // For 1828 the data becomes tel:1828. ACTION_CALL places the call straight away,
                // with no dialer step for the user to confirm.
                callIntent.setData(Uri.parse("tel:" + num));
                startActivity(callIntent);
            }
            else {  Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + num));
                startActivity(callIntent);}
        } catch (Exception e) {
            // Any failure, such as a SecurityException or no activity for ACTION_CALL, is printed
            // and the user is told that no call could be made.
            e.printStackTrace();
            Toast.makeText(getContext(), "Appel impossible : " + num, Toast.LENGTH_LONG).show();
        }
    }

}
