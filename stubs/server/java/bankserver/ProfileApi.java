/*
 * Part of the stand-in bank server (see BankServer): the logged-in subscriber's own things — the
 * profile, the password, the SMS code of a ccpnet subscriber completing the profile (the subscriber
 * and login themselves go through SignupApi's ajoutAbonne and updateAbonne) and the secure
 * messages to support, kept in the subscriber's "messages".
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileApi {
    /** What the profile screen may change (the mobile number goes through support). */
    private static final String[] PROFILE = {"nomClient", "prenomClient", "dnClient", "emailClient", "typeidClient",
            "CarteidentiteClient", "CiviliteClient", "nationaliteClient", "statusClient", "categorieClient",
            "professionClient", "enfantClient", "adresseClient", "PaysResidenceClient"};
    /** A message's fields as the inbox reads them. */
    private static final String[] MESSAGE = {"idMessage", "objMessage", "textMessage", "dateMessage",
            "responseMessage", "responderMessage", "responsedateMessage", "etatMessage"};

    static void register(BankServer s) {
        s.route("PUT", "Client/modificationProfile", call -> {
            JSONObject body = call.json();
            JSONObject abonne = call.subscriber();
            JSONObject profil = abonne.getJSONObject("profil");
            for (String key : PROFILE) {
                if (body.has(key)) profil.put(key, body.getString(key));
            }
            abonne.put("nom", profil.getString("nomClient")).put("prenom", profil.getString("prenomClient"));
            return Reply.message("OK");
        });
        // the answer is plain text
        s.route("PUT", "Client/changementMotPasse", call -> {
            JSONObject body = call.json();
            JSONObject abonne = call.subscriber();
            if (!abonne.optString("login").equals(body.optString("login"))
                    || !abonne.getString("passwordHash").equals(body.optString("pwd"))) {
                return Reply.text("Mot de passe actuel incorrect");
            }
            abonne.put("passwordHash", body.getString("newpwd"));
            return Reply.text("OK");
        });
        // a ccpnet subscriber completing the profile gives a mobile number: any but another subscriber's
        // (registered before CommonApi, so this route comes before its Abonne/envoieSMS/{gsm}/{operation})
        s.route("GET", "Abonne/envoieSMS/{gsm}/ajoutAbonne", call -> {
            JSONArray all = s.subscribers();
            for (int i = 0; i < all.length(); i++) {
                JSONObject other = all.getJSONObject(i);
                JSONObject profil = other.optJSONObject("profil");
                if (other != call.subscriber() && profil != null && profil.optString("gsmClient").equals(call.var(0))) {
                    return Reply.message("Numéro de téléphone existe déja");
                }
            }
            s.sms.sendCode(call.var(0), "ajoutAbonne");
            return Reply.message("OK");
        });
        // newest first; listing them reads them
        s.route("GET", "Messagerie/getMessage/{code}", call -> {
            JSONArray messages = BankServer.list(call.subscriber(), "messages");
            JSONArray list = new JSONArray();
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                m.put("lu", true);
                JSONObject shown = new JSONObject();
                for (String key : MESSAGE) shown.put(key, m.optString(key));
                list.put(shown);
            }
            return Reply.ok(new JSONObject().put("Messages", list));
        });
        s.route("POST", "Messagerie/sendMessage", call -> {
            JSONObject body = call.json();
            JSONArray messages = BankServer.list(call.subscriber(), "messages");
            String id = "M" + (lastNumber(messages) + 1);
            JSONObject m = new JSONObject().put("idMessage", id);
            for (String key : MESSAGE) {
                if (!key.equals("idMessage")) m.put(key, body.optString(key));
            }
            // the subscriber's own message waits for support's answer
            messages.put(m.put("etatMessage", "0").put("lu", true));
            return Reply.message("OK-" + id);
        });
        s.route("GET", "Messagerie/deleteMessage/{code}/{id}", call -> {
            JSONArray messages = BankServer.list(call.subscriber(), "messages");
            if (call.var(0).equals(call.code())) {
                for (int i = 0; i < messages.length(); i++) {
                    if (messages.getJSONObject(i).optString("idMessage").equals(call.var(1))) {
                        messages.remove(i);
                        return Reply.message("OK-" + call.var(1));
                    }
                }
            }
            return Reply.message("Message introuvable");
        });
    }

    /** The highest number among the ids "M<number>". */
    private static int lastNumber(JSONArray messages) {
        int last = 0;
        for (int i = 0; i < messages.length(); i++) {
            String id = messages.optJSONObject(i).optString("idMessage");
            if (id.matches("M[0-9]+")) last = Math.max(last, Integer.parseInt(id.substring(1)));
        }
        return last;
    }
}
