/*
 * Part of the stand-in bank server (see BankServer): transfers (made with an SMS code, debited
 * and kept in the history), saved transfer templates and the beneficiaries a transfer goes to.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

final class TransferApi {
    /** The fields of a transfer, as the app sends them and the history lists them. */
    static final String[] TRANSFER = {"IDTRANSACTION", "IDCLIENT", "RIBDEBIT", "NOMBENEFICIAIRE", "RIBBENEFICIAIRE",
            "IBANBENEFICIAIRE", "BICBANKBENEFICIAIRE", "BANKBENEFICIAIRE", "MOTIF", "REFERENCE", "MONTANT", "DEVISE",
            "DATETRANSACTION", "TYPETRANSACTION", "ETATTRANSACTION"};
    /** The fields of a template. */
    static final String[] TEMPLATE = {"IDTEMPLATE", "IDCLIENT", "RIBDEBIT", "NOMBENEFICIAIRE", "RIBBENEFICIAIRE",
            "IBANBENEFICIAIRE", "BICBANKBENEFICIAIRE", "BANKBENEFICIAIRE", "MOTIF", "REFERENCE", "MONTANT", "DEVISE",
            "DATETEMPLATE", "CANALTEMPLATE"};

    static void register(BankServer s) {
        s.route("PUT", "Virement/demandeVirement", call -> transfer(s, call));
        s.route("GET", "Virement/historiqueVirement/{code}", call -> {
            JSONArray list = new JSONArray();
            JSONArray virements = BankServer.list(call.subscriber(), "virements");
            // newest first
            for (int i = virements.length() - 1; i >= 0; i--) list.put(virements.getJSONObject(i));
            return Reply.ok(new JSONObject().put("Virements", list));
        });
        s.route("GET", "Virement/listeVirementConfigure/{code}", call ->
                Reply.ok(new JSONObject().put("ListeVirementsConfiures", BankServer.list(call.subscriber(), "virementsConfigures"))));
        // the templates screen sends a PUT (date dd/MM/yyyy), the success screen a POST (date yyyy-MM-dd)
        s.route("PUT", "Virement/virementConfigure", call -> saveTemplate(call));
        s.route("POST", "Virement/virementConfigure", call -> saveTemplate(call));
        s.route("DELETE", "Virement/deleteVirementConfigure/{idclient}/{rib}", call -> {
            JSONArray templates = BankServer.list(call.subscriber(), "virementsConfigures");
            int removed = 0;
            if (call.var(0).equals(call.code())) {
                for (int i = templates.length() - 1; i >= 0; i--) {
                    if (templates.getJSONObject(i).optString("RIBBENEFICIAIRE").equals(call.var(1))) {
                        templates.remove(i);
                        removed++;
                    }
                }
            }
            return answer(removed > 0, removed > 0 ? "Le virement préconfiguré a été supprimé."
                    : "Virement préconfiguré introuvable.");
        });
    }

    /** Checks the SMS code, debits the account and enters the transfer in the history under a new reference. */
    private static Reply transfer(BankServer s, Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject abonne = call.subscriber();
        if (!CommonApi.useOtp(s, call)) return answer(false, "Le code SMS n'est pas valide.");
        JSONObject compte = BankServer.account(abonne, "Rib", body.optString("RIBDEBIT"));
        if (compte == null) return answer(false, "Compte à débiter introuvable.");
        BigDecimal montant;
        try {
            montant = new BigDecimal(body.optString("MONTANT"));
        } catch (NumberFormatException e) {
            return answer(false, "Montant invalide.");
        }
        if (montant.signum() <= 0 || montant.scale() > 3) return answer(false, "Montant invalide.");
        BigDecimal solde = new BigDecimal(compte.getString("Solde"));
        if (solde.compareTo(montant) < 0) return answer(false, "Solde insuffisant pour effectuer ce virement.");
        JSONArray virements = BankServer.list(abonne, "virements");
        String reference = String.format("VR%s%04d", abonne.getString("code"), virements.length() + 1);

        compte.put("Solde", solde.subtract(montant).setScale(3).toPlainString());
        JSONArray mouvements = BankServer.list(compte, "mouvements");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        mouvements.put(new JSONObject().put("Date", today).put("DateValeur", today)
                .put("LibOpe", "VIREMENT EMIS " + body.optString("NOMBENEFICIAIRE")).put("MontantCredit", "")
                .put("MontantDebit", montant.setScale(3).toPlainString()).put("Reference", reference).put("CodeOpe", "VIR")
                .put("Ordre", String.valueOf(mouvements.length() + 1)).put("Beneficiaire", body.optString("NOMBENEFICIAIRE")));

        JSONObject virement = copy(body, TRANSFER);
        virement.put("IDTRANSACTION", reference).put("IDCLIENT", abonne.getString("code"));
        virements.put(virement);
        return Reply.ok(new JSONObject().put("message", "OK").put("reference", reference)
                .put("responsetext", "Votre virement a été effectué avec succès. Référence : " + reference));
    }

    /** Stores a template sent by either screen; its date is kept as dd/MM/yyyy. */
    private static Reply saveTemplate(Call call) throws Exception {
        JSONObject body = call.json();
        JSONObject abonne = call.subscriber();
        if (BankServer.account(abonne, "Rib", body.optString("RIBDEBIT")) == null) return answer(false, "Compte à débiter introuvable.");
        if (body.optString("NOMBENEFICIAIRE").isEmpty()) return answer(false, "Bénéficiaire manquant.");
        JSONObject template = copy(body, TEMPLATE);
        String date = template.getString("DATETEMPLATE");
        if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            template.put("DATETEMPLATE", date.substring(8) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4));
        }
        JSONArray templates = BankServer.list(abonne, "virementsConfigures");
        int next = 1;
        for (int i = 0; i < templates.length(); i++) {
            next = Math.max(next, templates.getJSONObject(i).optInt("IDTEMPLATE") + 1);
        }
        template.put("IDTEMPLATE", String.valueOf(next)).put("IDCLIENT", abonne.getString("code"));
        templates.put(template);
        return answer(true, "Le virement préconfiguré a été enregistré.");
    }

    /** Those fields of the body, "" where it lacks one (the lists need every field). */
    private static JSONObject copy(JSONObject body, String[] fields) throws Exception {
        JSONObject copy = new JSONObject();
        for (String field : fields) copy.put(field, body.optString(field));
        return copy;
    }

    /** {message: "OK" or "KO", responsetext: text}, as the transfer screens read it. */
    private static Reply answer(boolean ok, String text) throws Exception {
        return Reply.ok(new JSONObject().put("message", ok ? "OK" : "KO").put("responsetext", text));
    }
}
