/*
 * Shows the user's messages and their replies in a list view, choosing per row which side of the
 * exchange to display. getView reads the subscriber name from the abonne shared preferences. It
 * then fills the same row in one of three ways depending on whether the message and reply texts
 * are empty.
 */
package model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tn.poste.myposte.R;
import tn.poste.myposte.RSA;

public class MessageAdapter extends BaseAdapter {

    Context context;


    ArrayList<MessageItem> messageArrayList;




    public MessageAdapter(Context context, ArrayList<MessageItem> messageArrayList, Activity activity) {
        this.messageArrayList = messageArrayList;
        this.context = context;


    }

    @Override
    public int getCount() {
        return messageArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return messageArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return messageArrayList.indexOf(getItem(pos));
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);





        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message, null);
        }

        // nom, defaulting to an empty string, labels the user's own messages in the par view.
        SharedPreferences prefs = context.getSharedPreferences(
                "abonne", Context.MODE_PRIVATE);
        RSA.getPublicKey();
        RSA.getPrivateKey();
        prefs.getString("CodeAbonne","");
        prefs.getString("IDSession","");
        String nom= prefs.getString("nom","");




        TextView date = convertView.findViewById(R.id.date);
        TextView par = convertView.findViewById(R.id.par);
        TextView etat = convertView.findViewById(R.id.etat);
        TextView objet = convertView.findViewById(R.id.objet);
        TextView message = convertView.findViewById(R.id.message);




        objet.setText(messageArrayList.get(pos).getObjet());

        // matches("") is true only for an empty string and throws on null. With an empty message
        // and a reply, the reply is shown with its author, its date and the fixed sender label.
        // With both present, the user's message is shown with the reply date in the state line.
        // Otherwise, including when both are empty, the message is shown as awaiting reply.
        if (messageArrayList.get(pos).getMessage().matches("") && !(messageArrayList.get(pos).getResponseMessage().matches(""))){

            par.setText(messageArrayList.get(pos).getResponderMessage());
            date.setText(messageArrayList.get(pos).getResponsedateMessage());
            message.setText(messageArrayList.get(pos).getResponseMessage());
            etat.setText("La Poste Tunisienne");

        }
        else if (!messageArrayList.get(pos).getMessage().matches("") && !(messageArrayList.get(pos).getResponseMessage().matches(""))){
            par.setText(nom);
            date.setText(messageArrayList.get(pos).getDate());
            message.setText(messageArrayList.get(pos).getMessage());
            etat.setText("Réponse reçu le : "+messageArrayList.get(pos).getResponsedateMessage());

        }



         else   {
            par.setText(nom);
            date.setText(messageArrayList.get(pos).getDate());
            message.setText(messageArrayList.get(pos).getMessage());
            etat.setText("En attente de réponse");


        }








        return convertView;
    }
}
