/*
 * Part of the stand-in bank server (see BankServer): login, the password check and the
 * subscriber's notifications.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

final class ClientApi {
    static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    static void register(BankServer s) {
        s.open("GET", "Client/identification/{identifiant}/{hash}/{deviceToken}", call -> {
            JSONObject abonne = s.subscriberByLogin(call.var(0));
            if (abonne == null || !abonne.getString("passwordHash").equals(call.var(1))) {
                return Reply.ok(new JSONObject().put("message", "Identifiant ou mot de passe incorrect"));
            }
            if (!call.var(2).equals("@@")) abonne.put("deviceToken", call.var(2));
            JSONObject answer = new JSONObject()
                    .put("message", "OK")
                    .put("TypeAbonne", abonne.getString("type"))
                    .put("Services", abonne.getString("services"))
                    .put("NOM", abonne.getString("nom") + " " + abonne.getString("prenom"))
                    .put("DateDerniereConnexion", abonne.optString("derniereConnexion", DATE_TIME.format(new Date())))
                    .put("nbpush", String.valueOf(unread(abonne, "notifications")))
                    .put("nbmsg", String.valueOf(unread(abonne, "messages")));
            abonne.put("derniereConnexion", DATE_TIME.format(new Date()));
            String session = s.openSession(abonne.getString("code"));
            return Reply.ok(answer)
                    .header("CodeAbonne", s.encrypt(abonne.getString("code")))
                    .header("IDSession", s.encrypt(session));
        });
        s.route("GET", "Client/verificationMotPasse/{identifiant}/{hash}", call -> {
            JSONObject abonne = call.subscriber();
            boolean ok = abonne.optString("login").equals(call.var(0)) && abonne.getString("passwordHash").equals(call.var(1));
            return Reply.ok(new JSONObject().put("message", ok ? "OK" : "KO")
                    .put("responsetext", ok ? "" : "Mot de passe incorrect"));
        });
        s.route("GET", "Notification/listeNotification/{code}", call -> {
            JSONArray list = new JSONArray();
            JSONArray notifications = BankServer.list(call.subscriber(), "notifications");
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject n = notifications.getJSONObject(i);
                n.put("lu", true);
                list.put(new JSONObject().put("idcl", n.getString("id")).put("titre", n.getString("titre"))
                        .put("text", n.getString("text")).put("dateNotification", n.getString("date")));
            }
            return Reply.ok(new JSONObject().put("ListeNotificaton", list));
        });
    }

    /** How many entries of that list are not read yet. */
    static int unread(JSONObject abonne, String name) throws Exception {
        int count = 0;
        JSONArray list = BankServer.list(abonne, name);
        for (int i = 0; i < list.length(); i++) {
            if (!list.getJSONObject(i).optBoolean("lu")) count++;
        }
        return count;
    }
}
