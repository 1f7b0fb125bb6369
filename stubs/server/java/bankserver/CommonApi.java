/*
 * Part of the stand-in bank server (see BankServer): the calls that many screens share —
 * accounts list, profile, SMS codes, post offices and documents.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

final class CommonApi {

    static void register(BankServer s) {
        s.route("GET", "Client/listeComptes/{code}", call -> {
            JSONArray list = new JSONArray();
            JSONArray comptes = BankServer.list(call.subscriber(), "comptes");
            for (int i = 0; i < comptes.length(); i++) {
                list.put(summary(comptes.getJSONObject(i)));
            }
            return Reply.ok(new JSONObject().put("Comptes", list));
        });
        s.route("GET", "Client/detailsProfile/{code}", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject profil = new JSONObject(abonne.getJSONObject("profil").toString());
            return Reply.ok(profil.put("codeclient", abonne.getString("code")));
        });
        s.route("GET", "Abonne/envoieSMS/{gsm}/{operation}", call -> sendCode(s, call, call.var(1)));
        s.route("GET", "Abonne/envoieSMS/{gsm}", call -> sendCode(s, call, ""));
        s.route("GET", "Abonne/activationSMS/{code}", call ->
                Reply.message(s.sms.valid(call.var(0)) ? "OK" : "Code SMS invalide"));
        s.route("GET", "Public/bureau/{gouvernorat}", call -> {
            JSONArray list = new JSONArray();
            JSONArray bureaux = s.data.getJSONArray("bureaux");
            for (int i = 0; i < bureaux.length(); i++) {
                JSONObject b = bureaux.getJSONObject(i);
                // post offices only: the network's other places (ATMs, agencies) take no requests
                if (b.getString("gouvernorat").equals(call.var(0)) && b.optString("type", "BP").equals("BP")) {
                    list.put(new JSONObject().put("code", b.getString("code")).put("nom", b.getString("nom")));
                }
            }
            return Reply.ok(new JSONObject().put("PostOffices", list));
        });
        s.route("GET", "Document/downloadFile/{name}", call -> {
            byte[] file = s.documents.get(call.var(0));
            if (file == null) return Reply.message("Fichier introuvable");
            // the app decodes Base64 twice
            String once = Base64.getEncoder().encodeToString(file);
            return Reply.ok(new JSONObject().put("dataFile", Base64.getEncoder().encodeToString(once.getBytes())));
        });
    }

    /** An account as the lists show it (without its movements). */
    static JSONObject summary(JSONObject compte) throws Exception {
        JSONObject copy = new JSONObject(compte.toString());
        copy.remove("mouvements");
        return copy;
    }

    /** Sends a code to the subscriber's own phone number. */
    private static Reply sendCode(BankServer s, Call call, String operation) throws Exception {
        String gsm = call.subscriber().getJSONObject("profil").getString("gsmClient");
        if (!gsm.equals(call.var(0))) return Reply.message("Numéro de téléphone incorrect");
        s.sms.sendCode(gsm, operation);
        return Reply.message("OK");
    }

    /** The code the call's otp header carries is a code sent and not used yet; it is used then. */
    static boolean useOtp(BankServer s, Call call) {
        String otp = call.header("otp");
        return otp != null && s.sms.use(otp);
    }
}
