/*
 * Part of the stand-in bank server (see BankServer): the calls made before login — sign-up (SMS to
 * the new phone, code check, the new subscriber, then its login and password) and the forgotten
 * password (identity check, SMS code, change request). Each pre-login flow holds an IDSession of its
 * own, kept in the data's "verifications" with the phone its code went to.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

final class SignupApi {

    static void register(BankServer s) {
        s.open("GET", "Abonne/envoieSMSAbonne/{telephone}", call -> {
            String telephone = call.var(0);
            if (byPhone(s, telephone) != null) return Reply.message("Ce numéro de téléphone est déjà utilisé");
            s.sms.sendCode(telephone, "inscription");
            String session = verification(s, "inscription", telephone, null);
            return Reply.message("OK").header("IDSession", s.encrypt(session));
        });
        // the SMS code of a sign-up or of a forgotten password, sent to that flow's phone
        s.open("GET", "Abonne/activation/{code}", call -> {
            JSONObject v = verification(s, call);
            if (v == null || !s.sms.valid(call.var(0)) || !sentTo(s, call.var(0), v.getString("telephone"))) {
                return Reply.message("Code SMS invalide");
            }
            v.put("verifie", true);
            return Reply.message("OK");
        });
        s.open("POST", "Abonne/ajoutAbonne", call -> {
            JSONObject body = call.json();
            JSONObject abonne = call.subscriber();
            if (abonne == null) {
                // a sign-up: the phone whose code was checked, then the otp header
                JSONObject v = verification(s, call);
                if (v == null || !v.optBoolean("verifie") || !v.getString("telephone").equals(body.optString("NumeroTelephone"))) {
                    return Reply.message("Session expirée");
                }
                if (byPhone(s, body.optString("NumeroTelephone")) != null) return Reply.message("login existe déja");
                if (!CommonApi.useOtp(s, call)) return Reply.message("Code SMS invalide");
                abonne = new JSONObject().put("code", nextCode(s)).put("type", "1").put("services", "CONSULTATION")
                        .put("comptes", new JSONArray()).put("notifications", new JSONArray()).put("messages", new JSONArray());
                s.subscribers().put(abonne);
                BankServer.list(s.data, "verifications").remove(indexOf(s, v));
            } else if (!CommonApi.useOtp(s, call)) {
                // a ccpnet subscriber completing the profile
                return Reply.message("Code SMS invalide");
            }
            JSONObject profil = abonne.has("profil") ? abonne.getJSONObject("profil") : new JSONObject();
            profil.put("nomClient", body.optString("Nom")).put("prenomClient", body.optString("Prenom"))
                    .put("CiviliteClient", body.optString("CiviliteClient")).put("dnClient", body.optString("dateNaissance"))
                    .put("gsmClient", body.optString("NumeroTelephone")).put("emailClient", body.optString("Mail"))
                    .put("typeidClient", body.optString("typeidClient"))
                    .put("CarteidentiteClient", body.optString("CarteidentiteClient"))
                    .put("PaysResidenceClient", body.optString("PaysResidenceClient"));
            abonne.put("profil", profil).put("nom", body.optString("Nom")).put("prenom", body.optString("Prenom"));
            String session = s.openSession(abonne.getString("code"));
            return Reply.message("OK")
                    .header("CodeAbonne", s.encrypt(abonne.getString("code")))
                    .header("IDSession", s.encrypt(session));
        });
        s.route("POST", "Abonne/updateAbonne", call -> {
            JSONObject body = call.json();
            JSONObject abonne = call.subscriber();
            String login = body.optString("Login");
            JSONObject other = s.subscriberByLogin(login);
            if (login.isEmpty() || other != null && other != abonne) return Reply.message("login existe déja");
            if (!body.optString("PassWord").equals(body.optString("PassWordConfirmation"))) {
                return Reply.message("Les mots de passe ne sont pas identiques");
            }
            abonne.put("login", login).put("type", "1");
            // the ccpnet completion sends sha256("@@"), the app's "no value": the password stays
            if (!body.optString("PassWord").equals(BankServer.sha256("@@"))) {
                abonne.put("passwordHash", body.optString("PassWord"));
            }
            return Reply.message("OK");
        });
        s.open("POST", "Client/verifierAbonne", call -> {
            JSONObject abonne = matching(s, call.json());
            if (abonne == null) return Reply.message("KO");
            String gsm = abonne.getJSONObject("profil").getString("gsmClient");
            s.sms.sendCode(gsm, "reinitialisation");
            String session = verification(s, "reinitialisation", gsm, abonne.getString("code"));
            return Reply.message("OK")
                    .header("CodeAbonne", s.encrypt(abonne.getString("code")))
                    .header("IDSession", s.encrypt(session));
        });
        // the new password goes by SMS to the subscriber's phone
        s.open("POST", "Client/demandeChgPwd", call -> {
            JSONObject body = call.json();
            JSONObject v = verification(s, call);
            JSONObject abonne = matching(s, body);
            if (v == null || !v.optBoolean("verifie") || abonne == null || !abonne.getString("code").equals(v.optString("code"))) {
                return Reply.message("Les informations de vérification ne sont pas valides");
            }
            String gsm = abonne.getJSONObject("profil").getString("gsmClient");
            String password = s.sms.sendCode(gsm, "nouveauMotDePasse");
            s.sms.use(password);
            abonne.put("passwordHash", BankServer.sha256(password));
            BankServer.list(abonne, "demandesChgPwd").put(new JSONObject()
                    .put("date", ClientApi.DATE_TIME.format(new Date())).put("canal", body.optString("canal"))
                    .put("etat", "traitée"));
            BankServer.list(s.data, "verifications").remove(indexOf(s, v));
            return Reply.message("OK");
        });
    }

    /** Opens a pre-login flow for that phone and returns its IDSession. */
    private static String verification(BankServer s, String operation, String telephone, String code) throws Exception {
        String session = UUID.randomUUID().toString();
        BankServer.list(s.data, "verifications").put(new JSONObject().put("IDSession", session)
                .put("operation", operation).put("telephone", telephone).put("code", code == null ? "" : code)
                .put("verifie", false));
        return session;
    }

    /** The pre-login flow of the call's IDSession, or null. */
    private static JSONObject verification(BankServer s, Call call) {
        JSONArray all = BankServer.list(s.data, "verifications");
        String session = call.header("IDSession");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("IDSession").equals(session)) return all.optJSONObject(i);
        }
        return null;
    }

    private static int indexOf(BankServer s, JSONObject v) {
        JSONArray all = BankServer.list(s.data, "verifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i) == v) return i;
        }
        return -1;
    }

    /** True where that code was sent to that phone. */
    private static boolean sentTo(BankServer s, String code, String telephone) {
        for (SmsGateway.Sms sms : s.sms.outbox()) {
            if (sms.code.equals(code) && sms.phone.equals(telephone)) return true;
        }
        return false;
    }

    private static JSONObject byPhone(BankServer s, String telephone) {
        JSONArray all = s.subscribers();
        for (int i = 0; i < all.length(); i++) {
            JSONObject profil = all.optJSONObject(i).optJSONObject("profil");
            if (profil != null && profil.optString("gsmClient").equals(telephone)) return all.optJSONObject(i);
        }
        return null;
    }

    private static String nextCode(BankServer s) {
        long max = 0;
        JSONArray all = s.subscribers();
        for (int i = 0; i < all.length(); i++) max = Math.max(max, Long.parseLong(all.optJSONObject(i).optString("code")));
        return String.valueOf(max + 1);
    }

    /** The subscriber whose login, CIN, phone, email and one account (number or RIB) are those sent, or null. */
    private static JSONObject matching(BankServer s, JSONObject body) {
        JSONObject abonne = s.subscriberByLogin(body.optString("idcl"));
        if (abonne == null || body.optString("idcl").isEmpty()) return null;
        JSONObject profil = abonne.optJSONObject("profil");
        if (!profil.optString("CarteidentiteClient").equals(body.optString("cin"))
                || !profil.optString("gsmClient").equals(body.optString("gsm"))
                || !profil.optString("emailClient").equalsIgnoreCase(body.optString("email"))) return null;
        JSONArray comptes = BankServer.list(abonne, "comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONObject c = comptes.optJSONObject(i);
            if (c.optString("NumeroCompte").equals(body.optString("compte")) || c.optString("Rib").equals(body.optString("compte"))) {
                return abonne;
            }
        }
        return null;
    }
}
