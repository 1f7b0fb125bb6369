/*
 * Part of the stand-in bank server (see BankServer): the subscriber's accounts — the accounts and
 * their balances, the statement of an account between two dates with its PDF and CSV, the RIB
 * with its PDF, and the balance history.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class AccountApi {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd");

    static void register(BankServer s) {
        s.route("GET", "Client/mesComptes/{code}", call -> {
            if (!call.var(0).equals(call.code())) return Reply.message("Accès refusé");
            JSONArray list = new JSONArray();
            JSONArray comptes = BankServer.list(call.subscriber(), "comptes");
            for (int i = 0; i < comptes.length(); i++) {
                list.put(CommonApi.summary(comptes.getJSONObject(i)));
            }
            return Reply.ok(new JSONObject().put("Comptes", list));
        });
        s.route("GET", "Compte/extrait/{nature}/{compte}/{cle}/{from}/{to}", call -> {
            JSONObject compte = account(call, call.var(0), call.var(1));
            if (compte == null || !compte.getString("kleCompte").equals(call.var(2))) {
                return Reply.message("Compte introuvable");
            }
            // the app sends yyyy-MM-dd'T'HH:mm:ss.SSS+01:00; the day is what counts
            LocalDate from = LocalDate.parse(call.var(3).substring(0, 10));
            LocalDate to = LocalDate.parse(call.var(4).substring(0, 10));
            JSONArray detail = new JSONArray();
            List<String> pdfLines = new ArrayList<>();
            StringBuilder csv = new StringBuilder("Date;Date valeur;Libellé;Référence;Débit;Crédit\n");
            for (JSONObject m : movements(compte)) {
                LocalDate day = LocalDate.parse(m.getString("Date"), DAY);
                if (day.isBefore(from) || day.isAfter(to)) continue;
                detail.put(m);
                pdfLines.add(m.getString("Date") + "  " + m.getString("LibOpe") + "  "
                        + (m.getString("MontantDebit").isEmpty() ? "+" + m.getString("MontantCredit") : "-" + m.getString("MontantDebit")));
                csv.append(String.join(";", m.getString("Date"), m.getString("DateValeur"), m.getString("LibOpe"),
                        m.getString("Reference"), m.getString("MontantDebit"), m.getString("MontantCredit"))).append('\n');
            }
            String name = "extrait_" + compte.getString("NumeroCompte") + "_" + from.format(COMPACT) + "_" + to.format(COMPACT);
            pdfLines.add(0, "Compte " + compte.getString("Rib") + " (" + compte.getString("Devise") + ")");
            pdfLines.add(1, "Du " + from.format(DAY) + " au " + to.format(DAY));
            s.documents.put(name + ".pdf", pdf("Extrait de compte", pdfLines, "Helvetica"));
            s.documents.put(name + ".csv", csv.toString().getBytes(StandardCharsets.UTF_8));
            return Reply.ok(new JSONObject().put("NomFichierPDF", name + ".pdf").put("NomFichierCSV", name + ".csv")
                    .put("Detail", detail));
        });
        s.route("GET", "Compte/impressionIBAN/{nature}/{compte}", call -> {
            JSONObject compte = account(call, call.var(0), call.var(1));
            if (compte == null) return Reply.message("Compte introuvable");
            JSONObject abonne = call.subscriber();
            JSONObject banque = s.data.getJSONObject("banque");
            String type = compte.getString("TypeCompte");
            JSONObject rib = new JSONObject()
                    // the RIB names savings accounts "LA"
                    .put("NatureCompte", type.equals("CE") ? "LA" : type)
                    .put("NumeroCompte", compte.getString("NumeroCompte"))
                    .put("IBAN", compte.getString("IBAN"))
                    .put("NomTitulaire", abonne.getString("nom") + " " + abonne.getString("prenom"))
                    .put("Agence", banque.getJSONObject("agences").optString(compte.getString("Rib").substring(2, 5)))
                    .put("Adresse", abonne.getJSONObject("profil").getString("adresseClient"))
                    .put("BIC", banque.getString("BIC"))
                    .put("devise", compte.getString("Devise"));
            String name = "rib_" + compte.getString("NumeroCompte") + ".pdf";
            List<String> lines = new ArrayList<>();
            for (String key : new String[] {"NomTitulaire", "Adresse", "NumeroCompte", "IBAN", "BIC", "Agence", "devise"}) {
                lines.add(key + " : " + rib.getString(key));
            }
            lines.add(3, "RIB : " + compte.getString("Rib"));
            s.documents.put(name, pdf("Relevé d'identité bancaire", lines, "Helvetica"));
            return Reply.ok(rib.put("NomFichierPDF", name));
        });
        s.route("GET", "Compte/soldes/{nature}/{compte}", call -> {
            JSONObject compte = account(call, call.var(0), call.var(1));
            if (compte == null) return Reply.message("Compte introuvable");
            // the balance at the end of each day with movements, newest first, worked back from today's
            List<JSONObject> movements = movements(compte);
            JSONArray data = new JSONArray();
            BigDecimal balance = new BigDecimal(compte.getString("Solde"));
            for (int i = movements.size() - 1; i >= 0; i--) {
                String day = movements.get(i).getString("Date");
                if (i == movements.size() - 1 || !day.equals(movements.get(i + 1).getString("Date"))) {
                    data.put(new JSONObject().put("DateSolde", day)
                            .put("Solde", String.format(Locale.FRANCE, "%.3f", balance)));
                }
                balance = balance.subtract(amount(movements.get(i), "MontantCredit")).add(amount(movements.get(i), "MontantDebit"));
            }
            return Reply.ok(new JSONObject().put("data", data));
        });
    }

    /** The logged-in subscriber's account of that nature and number, or null. */
    static JSONObject account(Call call, String nature, String numero) throws Exception {
        JSONArray comptes = BankServer.list(call.subscriber(), "comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONObject c = comptes.getJSONObject(i);
            if (c.getString("NatureCompte").equals(nature) && c.getString("NumeroCompte").equals(numero)) return c;
        }
        return null;
    }

    /** The account's movements, oldest first. */
    static List<JSONObject> movements(JSONObject compte) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = BankServer.list(compte, "mouvements");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        list.sort(Comparator.comparing(m -> LocalDate.parse(m.optString("Date"), DAY)));
        return list;
    }

    private static BigDecimal amount(JSONObject movement, String key) {
        String value = movement.optString(key).replace(',', '.');
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /** A one-page PDF showing the title and the lines in that standard font. */
    static byte[] pdf(String title, List<String> lines, String font) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 790 Td 18 TL (").append(escape(title)).append(") Tj\n/F1 10 Tf 14 TL\n");
        for (String line : lines) text.append('(').append(escape(line)).append(") '\n");
        text.append("ET");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /" + font + " /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "\nendstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
