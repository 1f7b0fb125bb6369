/*
 * Part of the stand-in bank server (see BankServer): chequebook requests and their history,
 * and the subscriptions to the alert services.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChequeApi {

    static void register(BankServer s) {
        s.route("PUT", "Cheque/demandeChequier", call -> {
            JSONObject demande = call.json();
            JSONObject compte = BankServer.account(call.subscriber(), "Rib", demande.optString("RIBCPT"));
            JSONObject bureau = bureau(s, demande.optString("UntReception"));
            boolean ok = compte != null && bureau != null
                    && (demande.optString("NbrFormule").equals("25") || demande.optString("NbrFormule").equals("50"))
                    && (demande.optString("Nombre").equals("1") || demande.optString("Nombre").equals("2"));
            if (!ok) return Reply.ok(new JSONObject().put("EtatDemande", "Refusée"));
            JSONArray chequiers = BankServer.list(compte, "chequiers");
            String reference = "CHQ" + compte.getString("NumeroCompte") + "-" + (chequiers.length() + 1);
            chequiers.put(new JSONObject()
                    .put("Reference", reference)
                    .put("Etat", "En cours")
                    .put("DateDomande", demande.optString("DateDm"))
                    .put("BureauReception", bureau.getString("nom"))
                    .put("Type", demande.optString("Type"))
                    .put("NbrFormule", demande.optString("NbrFormule"))
                    .put("Nombre", demande.optString("Nombre"))
                    .put("UntDemande", demande.optString("UntDemande"))
                    .put("UntReception", bureau.getString("code")));
            return Reply.ok(new JSONObject().put("EtatDemande", "Encours").put("Reference", reference));
        });
        s.route("GET", "Cheque/historiqueChequier/{numero}", call -> {
            JSONObject compte = BankServer.account(call.subscriber(), "NumeroCompte", call.var(0));
            JSONArray list = new JSONArray();
            if (compte != null) {
                JSONArray chequiers = BankServer.list(compte, "chequiers");
                for (int i = 0; i < chequiers.length(); i++) {
                    JSONObject c = chequiers.getJSONObject(i);
                    list.put(new JSONObject().put("Reference", c.getString("Reference")).put("Etat", c.getString("Etat"))
                            .put("DateDomande", c.getString("DateDomande")).put("BureauReception", c.getString("BureauReception")));
                }
            }
            return Reply.ok(new JSONObject().put("Detail", list));
        });
        // plain text: a head, then one "id*title*etat" per service ("1" = subscribed)
        s.route("GET", "Client/listeAbonnement/{code}", call -> {
            JSONObject abonne = call.subscriber();
            StringBuilder text = new StringBuilder(abonne.getString("code"));
            JSONArray services = s.data.getJSONArray("servicesAbonnement");
            for (int i = 0; i < services.length(); i++) {
                JSONObject service = services.getJSONObject(i);
                JSONObject held = subscription(abonne, service.getString("id"));
                text.append('|').append(service.getString("id")).append('*').append(service.getString("titre"))
                        .append('*').append(held == null ? "0" : held.getString("etat"));
            }
            return Reply.text(text.toString());
        });
        // each service named in the request changes state: "0" (not subscribed) asks to subscribe, "1" to end it
        s.route("PUT", "Client/demandeAbonnement/{code}", call -> {
            JSONObject abonne = call.subscriber();
            if (!abonne.getString("code").equals(call.var(0))) return Reply.message("Abonné inconnu");
            if (!CommonApi.useOtp(s, call)) return Reply.message("Le code SMS n'est pas valide");
            JSONObject demande = call.json();
            if (BankServer.account(abonne, "Rib", demande.optString("cpt")) == null) return Reply.message("Compte inconnu");
            JSONArray asked = demande.optJSONArray("abonnement");
            StringBuilder answer = new StringBuilder();
            for (int i = 0; asked != null && i < asked.length(); i++) {
                JSONObject one = asked.getJSONObject(i);
                String id = one.optString("idnotification");
                JSONObject service = service(s, id);
                if (service == null) return Reply.message("Service inconnu");
                String etat = one.optString("etat").equals("1") ? "0" : "1";
                JSONObject held = subscription(abonne, id);
                if (held == null) {
                    held = new JSONObject().put("idnotification", id);
                    BankServer.list(abonne, "abonnements").put(held);
                }
                held.put("etat", etat).put("cpt", demande.getString("cpt"));
                answer.append(etat.equals("1") ? "Votre abonnement au service " : "Votre désabonnement du service ")
                        .append(service.getString("titre")).append(" est enregistré. ");
            }
            return Reply.message(answer.toString().trim());
        });
    }

    private static JSONObject bureau(BankServer s, String code) throws Exception {
        return BankServer.find(s.data.getJSONArray("bureaux"), "code", code);
    }

    private static JSONObject service(BankServer s, String id) throws Exception {
        return BankServer.find(s.data.getJSONArray("servicesAbonnement"), "id", id);
    }

    /** The subscriber's state for that service, or null when never asked. */
    private static JSONObject subscription(JSONObject abonne, String id) throws Exception {
        return BankServer.find(BankServer.list(abonne, "abonnements"), "idnotification", id);
    }
}
