/*
 * Part of the stand-in bank server (see BankServer): requests about accounts — importing accounts
 * the subscriber already holds (with their documents) and following them, and opening a new account
 * with a video appointment, and following those requests.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class AccountRequestApi {
    /** The state of an opening request until the bank deals with it. */
    static final String PENDING = "En cours de traitement";

    static void register(BankServer s) {
        s.route("POST", "Compte/importCompte", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject request = call.json();
            String compte = request.optString("compte");
            JSONArray comptes = BankServer.list(abonne, "comptes");
            for (int i = 0; i < comptes.length(); i++) {
                JSONObject own = comptes.getJSONObject(i);
                if (compte.equals(own.optString("Rib")) || compte.equals(own.optString("NumeroCompte"))) {
                    return Reply.message("Ce compte est déjà rattaché à votre abonnement.");
                }
            }
            request.put("etat", "ENCOURS");
            BankServer.list(abonne, "importations").put(request);
            return Reply.message("OK");
        });
        s.route("POST", "Document/uploadFiles", call -> {
            JSONArray files = call.json().getJSONArray("Documents");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                // the app encodes with line breaks every 76 characters
                s.documents.put(file.getString("NameFile"), Base64.getMimeDecoder().decode(file.getString("dataFile")));
            }
            return Reply.message("OK");
        });
        s.route("GET", "Compte/suiviImportCompte/{code}/{numero}", call -> {
            JSONArray importations = BankServer.list(call.subscriber(), "importations");
            for (int i = importations.length() - 1; i >= 0; i--) {
                JSONObject request = importations.getJSONObject(i);
                if (request.optString("compte").equals(call.var(1))) {
                    switch (request.getString("etat")) {
                        case "VALIDE":
                            return Reply.message("Votre compte a été importé avec succès.");
                        case "REFUSE":
                            return Reply.message("Votre demande d'importation a été refusée.");
                        default:
                            return Reply.message(request.getString("etat"));
                    }
                }
            }
            return Reply.message("Aucune demande d'importation pour ce compte.");
        });
        s.route("GET", "Client/suiviCompte/{code}", call ->
                Reply.message(pending(call.subscriber()) ? pendingMessage() : "OK"));
        s.route("GET", "Client/rendezvous", call -> {
            JSONArray days = new JSONArray();
            for (LocalDate day : openDays(s)) {
                List<String> free = freeHours(s, day);
                if (!free.isEmpty()) {
                    days.put(new JSONObject().put("dateRDV", day.toString()).put("heuresDRV", String.join("*", free)));
                }
            }
            return Reply.ok(new JSONObject().put("DateRendezVous", days));
        });
        s.route("PUT", "Client/compte", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject request = call.json();
            if (pending(abonne)) return Reply.message(pendingMessage());
            String[] slot = request.optString("dateHeureRDV").split(" ");
            LocalDate day;
            try {
                day = LocalDate.parse(slot[0]);
            } catch (Exception e) {
                return Reply.message("Date de rendez-vous invalide.");
            }
            if (slot.length != 2 || !openDays(s).contains(day) || !freeHours(s, day).contains(slot[1])) {
                return Reply.message("Ce rendez-vous n'est plus disponible.");
            }
            request.put("etatDemande", PENDING);
            BankServer.list(abonne, "ouvertures").put(request);
            return Reply.message("OK");
        });
        s.route("GET", "Client/historiqueOuverture/{code}/@@", call -> {
            JSONArray list = new JSONArray();
            JSONArray ouvertures = BankServer.list(call.subscriber(), "ouvertures");
            for (int i = 0; i < ouvertures.length(); i++) {
                JSONObject o = ouvertures.getJSONObject(i);
                JSONObject row = new JSONObject();
                for (String key : new String[] {"dateDemande", "infoDemande", "dateHeureRDV", "typeRDV", "idRDV", "bpRDV", "etatDemande"}) {
                    row.put(key, o.optString(key));
                }
                list.put(row);
            }
            return Reply.ok(new JSONObject().put("HistoriqueOuvertureCompte", list));
        });
    }

    /** Whether the subscriber has an opening request that the bank has not dealt with yet. */
    static boolean pending(JSONObject abonne) throws Exception {
        JSONArray ouvertures = BankServer.list(abonne, "ouvertures");
        for (int i = 0; i < ouvertures.length(); i++) {
            if (PENDING.equals(ouvertures.getJSONObject(i).optString("etatDemande"))) return true;
        }
        return false;
    }

    static String pendingMessage() {
        return "Vous avez déjà une demande d'ouverture de compte en cours de traitement.";
    }

    /** The working days (Monday to Friday) from tomorrow on, over the number of days the data gives. */
    static List<LocalDate> openDays(BankServer s) throws Exception {
        List<LocalDate> days = new ArrayList<>();
        LocalDate day = LocalDate.now();
        for (int i = 0; i < s.data.getJSONObject("rendezvous").getInt("jours"); i++) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(day);
        }
        return days;
    }

    /** The appointment hours of that day that no request of any subscriber has taken. */
    static List<String> freeHours(BankServer s, LocalDate day) throws Exception {
        List<String> free = new ArrayList<>();
        JSONArray hours = s.data.getJSONObject("rendezvous").getJSONArray("heures");
        for (int i = 0; i < hours.length(); i++) free.add(hours.getString(i));
        JSONArray all = s.subscribers();
        for (int i = 0; i < all.length(); i++) {
            JSONArray ouvertures = BankServer.list(all.getJSONObject(i), "ouvertures");
            for (int j = 0; j < ouvertures.length(); j++) {
                String[] slot = ouvertures.getJSONObject(j).optString("dateHeureRDV").split(" ");
                if (slot.length == 2 && slot[0].equals(day.toString())) free.remove(slot[1]);
            }
        }
        return free;
    }
}
