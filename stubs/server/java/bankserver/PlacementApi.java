/*
 * Part of the stand-in bank server (see BankServer): SICAV holdings, the SICAV's unit values,
 * the orders statement (with its PDF and CSV), subscription and redemption orders, and the
 * placement simulator.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlacementApi {

    static void register(BankServer s) {
        s.route("GET", "Client/mesComptesSicav/{code}", call -> {
            JSONArray list = new JSONArray();
            JSONArray held = BankServer.list(call.subscriber(), "sicav");
            for (int i = 0; i < held.length(); i++) {
                JSONObject copy = new JSONObject(held.getJSONObject(i).toString());
                copy.remove("ordres");
                copy.remove("compteLie");
                list.put(copy.put("autreOp", amount(currentVl(s))));
            }
            return Reply.ok(new JSONObject().put("Comptes", list));
        });
        s.route("GET", "Placement/listeVLSicav", call ->
                Reply.ok(new JSONObject().put("listvl", placements(s).getJSONArray("vlSicav"))));
        s.route("GET", "Placement/extraitSicav/{compte}", call -> {
            JSONObject compte = holding(call, call.var(0));
            if (compte == null) return Reply.message("Compte introuvable");
            JSONArray ordres = BankServer.list(compte, "ordres");
            String name = "ExtraitSicav_" + compte.getString("NumeroCompte");
            s.documents.put(name + ".pdf", pdf(compte, ordres));
            s.documents.put(name + ".csv", csv(ordres));
            return Reply.ok(new JSONObject().put("NomFichierPDF", name + ".pdf")
                    .put("NomFichierCSV", name + ".csv").put("listOrdres", ordres));
        });
        s.route("POST", "Placement/ordreSouscription", call -> order(s, call, true));
        s.route("POST", "Placement/ordreRachat", call -> order(s, call, false));
        s.route("GET", "Placement/simulation/{nbr}/{capital}", call -> {
            int years;
            double capital;
            try {
                years = Integer.parseInt(call.var(0).trim());
                capital = Double.parseDouble(call.var(1).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return Reply.status(400, "Durée ou capital invalide");
            }
            if (years <= 0 || capital <= 0) return Reply.status(400, "Durée ou capital invalide");
            // interest compounded once a year at the rate of the data
            double rate = Double.parseDouble(placements(s).getString("tauxSimulation")) / 100;
            return Reply.ok(new JSONObject().put("simulationAmount",
                    amount(capital * Math.pow(1 + rate, years)) + " TND"));
        });
    }

    /**
     * A subscription (shares bought, paid from the CCP account RIBCLIENT) or a redemption (shares
     * sold back, paid to the account linked to the holding), confirmed by the SMS code in the otp
     * header; the order enters the holding's statement.
     */
    private static Reply order(BankServer s, Call call, boolean subscribe) throws Exception {
        JSONObject body = call.json();
        if (!CommonApi.useOtp(s, call)) return refused("Code SMS invalide");
        JSONObject compte = holding(call, body.optString("CPTTITRECLIENT"));
        if (compte == null) return refused("Compte SICAV introuvable");
        int count;
        try {
            count = Integer.parseInt(body.optString("NBRTITRETRANSACTION").trim());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count <= 0) return refused("Le nombre de titres doit être positif");
        int held = Integer.parseInt(compte.getString("Solde"));
        String rib = subscribe ? body.optString("RIBCLIENT") : compte.getString("compteLie");
        JSONObject ccp = BankServer.account(call.subscriber(), "Rib", rib);
        if (ccp == null) return refused("Compte à débiter introuvable");
        double vl = currentVl(s);
        double total = Math.round(count * vl * 1000) / 1000.0;
        double balance = Double.parseDouble(ccp.getString("Solde"));
        if (subscribe && total > balance) return refused("Solde insuffisant");
        if (!subscribe && count > held) return refused("Vous ne disposez pas de ce nombre de titres");

        JSONArray ordres = BankServer.list(compte, "ordres");
        String date = body.optString("DATETRANSACTION");
        String code = String.format("ORD-%04d", ordres.length() + 1);
        String nature = subscribe ? "Souscription" : "Rachat";
        compte.put("Solde", String.valueOf(subscribe ? held + count : held - count));
        ccp.put("Solde", amount(subscribe ? balance - total : balance + total));
        JSONArray mouvements = BankServer.list(ccp, "mouvements");
        mouvements.put(new JSONObject().put("Date", date).put("DateValeur", date)
                .put("LibOpe", (subscribe ? "SOUSCRIPTION " : "RACHAT ") + compte.getString("Devise"))
                .put("MontantCredit", subscribe ? "" : amount(total)).put("MontantDebit", subscribe ? amount(total) : "")
                .put("Reference", code).put("CodeOpe", "SIC").put("Ordre", String.valueOf(mouvements.length() + 1))
                .put("Beneficiaire", ""));
        ordres.put(new JSONObject().put("ordreCode", code).put("ordreNbrAction", String.valueOf(count))
                .put("ordreVLAmount", amount(vl)).put("ordreNature", nature)
                .put("ordreActionAmount", amount(total)).put("ordreDate", date));
        return Reply.ok(new JSONObject().put("message", "OK").put("responsetext",
                "Votre ordre de " + nature.toLowerCase(Locale.ROOT) + " de " + count + " titres (" + amount(total)
                        + " TND) est enregistré sous la référence " + code));
    }

    private static Reply refused(String why) throws Exception {
        return Reply.ok(new JSONObject().put("message", "KO").put("responsetext", why));
    }

    private static JSONObject placements(BankServer s) throws Exception {
        return s.data.getJSONObject("placements");
    }

    /** The last unit value of the SICAV. */
    private static double currentVl(BankServer s) throws Exception {
        JSONArray vl = placements(s).getJSONArray("vlSicav");
        return Double.parseDouble(vl.getJSONObject(vl.length() - 1).getString("VLAmount"));
    }

    /** The logged-in subscriber's SICAV holding of that number, or null. */
    private static JSONObject holding(Call call, String numero) throws Exception {
        return BankServer.find(BankServer.list(call.subscriber(), "sicav"), "NumeroCompte", numero);
    }

    static String amount(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static final String[] COLUMNS = {"ordreCode", "ordreDate", "ordreNature", "ordreNbrAction", "ordreVLAmount", "ordreActionAmount"};

    private static byte[] csv(JSONArray ordres) throws Exception {
        StringBuilder text = new StringBuilder("Code;Date;Nature;Nombre de titres;VL (TND);Montant (TND)\r\n");
        for (int i = 0; i < ordres.length(); i++) {
            List<String> cells = new ArrayList<>();
            for (String column : COLUMNS) cells.add(ordres.getJSONObject(i).getString(column));
            text.append(String.join(";", cells)).append("\r\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF (Courier, WinAnsi) listing the holding and its orders. */
    private static byte[] pdf(JSONObject compte, JSONArray ordres) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("Compte titres " + compte.getString("NumeroCompte") + " - solde " + compte.getString("Solde") + " titres");
        lines.add("");
        lines.add("Code        Date        Nature         Titres   VL (TND)   Montant (TND)");
        for (int i = 0; i < ordres.length(); i++) {
            JSONObject o = ordres.getJSONObject(i);
            lines.add(String.format(Locale.ROOT, "%-11s %-11s %-14s %6s %10s %15s", o.getString("ordreCode"),
                    o.getString("ordreDate"), o.getString("ordreNature"), o.getString("ordreNbrAction"),
                    o.getString("ordreVLAmount"), o.getString("ordreActionAmount")));
        }
        return AccountApi.pdf("Extrait des ordres " + compte.getString("Devise"), lines, "Courier");
    }
}
