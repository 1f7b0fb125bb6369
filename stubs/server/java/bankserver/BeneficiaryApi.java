/*
 * Part of the stand-in bank server (see BankServer): the subscriber's transfer beneficiaries
 * (listed, added after an SMS code, deleted), the banks a national beneficiary can be at, and the
 * transfer ceilings asked for on the subscriber's accounts.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeneficiaryApi {

    static void register(BankServer s) {
        s.route("GET", "Virement/BNF/{code}", call ->
                Reply.ok(new JSONObject().put("listeBeneficiaire", BankServer.list(call.subscriber(), "beneficiaires"))));
        s.route("GET", "Virement/banque", call ->
                Reply.ok(new JSONObject().put("Banques", BankServer.list(s.data, "banques"))));
        s.route("PUT", "Virement/beneficiaire", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject sent = call.json();
            String type = sent.optString("Type");
            if (!CommonApi.useOtp(s, call)) return answer("KO", "Code SMS invalide");
            if (type.equals("NATIONAL") && !sent.optString("Rib").matches("[0-9]{20}")) {
                return answer("KO", "Le RIB doit être composé de 20 chiffres");
            }
            JSONArray beneficiaires = BankServer.list(abonne, "beneficiaires");
            if (find(beneficiaires, key(sent)) >= 0) return answer("KO", "Ce bénéficiaire existe déjà");
            beneficiaires.put(new JSONObject()
                    .put("Libele", sent.optString("Libele")).put("NomBank", sent.optString("NomBank"))
                    .put("BicBank", sent.optString("BicBank")).put("Rib", sent.optString("Rib"))
                    .put("IBAN", sent.optString("IBAN")).put("idcl", abonne.getString("code")).put("Type", type));
            return answer("OK", "Le bénéficiaire a été ajouté avec succès");
        });
        // the key is the RIB of a national beneficiary, the IBAN of an international one
        s.route("DELETE", "Virement/deleteBeneficiaire/{code}/{key}", call -> {
            JSONArray beneficiaires = BankServer.list(call.subscriber(), "beneficiaires");
            int found = find(beneficiaires, call.var(1));
            if (found < 0) return answer("KO", "Bénéficiaire introuvable");
            beneficiaires.remove(found);
            return answer("OK", "Le bénéficiaire a été supprimé");
        });

        // one ceiling per account: a new request on the same account replaces the former one
        s.route("PUT", "Virement/plafondVirement", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject sent = call.json();
            if (!CommonApi.useOtp(s, call)) return answer("KO", "Code SMS invalide");
            String compte = sent.optString("cptClient");
            if (BankServer.account(abonne, "Rib", compte) == null) return answer("KO", "Compte introuvable");
            String montant = sent.optString("mntPlafond");
            if (!montant.matches("[0-9]+(\\.[0-9]{0,3})?") || Double.parseDouble(montant) <= 0) {
                return answer("KO", "Montant du plafond invalide");
            }
            JSONArray plafonds = BankServer.list(abonne, "plafonds");
            int former = plafond(plafonds, compte);
            if (former >= 0) plafonds.remove(former);
            plafonds.put(new JSONObject().put("idcl", abonne.getString("code")).put("cptClient", compte)
                    .put("typePlafond", sent.optString("typePlafond")).put("mntPlafond", montant)
                    .put("Devise", BankServer.account(abonne, "Rib", compte).getString("Devise")));
            return answer("OK", "Votre demande de plafond a été enregistrée");
        });
        s.route("GET", "Virement/getPlafondVirement/{code}", call ->
                Reply.ok(new JSONObject().put("Plafonds", BankServer.list(call.subscriber(), "plafonds"))));
        // this answer names its text "textresponse", as ListePlafondFragment reads it
        s.route("DELETE", "Virement/deletePlafondVirement/{code}/{compte}", call -> {
            JSONArray plafonds = BankServer.list(call.subscriber(), "plafonds");
            int found = plafond(plafonds, call.var(1));
            if (found < 0) return Reply.ok(new JSONObject().put("message", "KO").put("textresponse", "Plafond introuvable"));
            plafonds.remove(found);
            return Reply.ok(new JSONObject().put("message", "OK").put("textresponse", "Le plafond a été supprimé"));
        });
    }

    private static Reply answer(String message, String text) throws Exception {
        return Reply.ok(new JSONObject().put("message", message).put("responsetext", text));
    }

    /** The RIB of a national beneficiary, the IBAN of another. */
    private static String key(JSONObject beneficiaire) {
        return beneficiaire.optString("Type").equals("NATIONAL") ? beneficiaire.optString("Rib") : beneficiaire.optString("IBAN");
    }

    /** The index of the beneficiary of that key, or -1. */
    private static int find(JSONArray beneficiaires, String key) throws Exception {
        for (int i = 0; i < beneficiaires.length(); i++) {
            if (key(beneficiaires.getJSONObject(i)).equals(key)) return i;
        }
        return -1;
    }

    /** The index of the ceiling on that account, or -1. */
    private static int plafond(JSONArray plafonds, String compte) throws Exception {
        for (int i = 0; i < plafonds.length(); i++) {
            if (plafonds.getJSONObject(i).getString("cptClient").equals(compte)) return i;
        }
        return -1;
    }
}
