/*
 * Part of the stand-in bank server (see BankServer): the subscriber's cards — list, statement,
 * card requests and their history, block/unblock with the PIN, PIN recalculation, limits — and
 * the card images the list points to.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

final class CardApi {
    /** The dates of card requests, as the history screen sends its window. */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd-MM-yyyy");
    /** The card's fields the list sends as they are held. */
    private static final String[] FIELDS = {"Type", "Numero", "Info", "Titulaire", "Rib", "PlafondRetrait",
            "PlafondInternet", "PlafondTPE", "PlafondRetraitRestant", "PlafondInternetRestant", "PlafondTPERestant",
            "Solde", "Devise", "Validite", "Etat"};
    /** The three limits as the card holds them, their remaining amounts, and the request's keys for them. */
    private static final String[][] LIMITS = {
            {"PlafondRetrait", "PlafondRetraitRestant", "plafondDab"},
            {"PlafondInternet", "PlafondInternetRestant", "plafondInternet"},
            {"PlafondTPE", "PlafondTPERestant", "plafondTpe"}};

    static void register(BankServer s) {
        s.route("GET", "Client/mesCartes/{code}", call -> {
            JSONObject abonne = call.subscriber();
            JSONArray list = new JSONArray();
            JSONArray cartes = BankServer.list(abonne, "cartes");
            for (int i = 0; i < cartes.length(); i++) {
                JSONObject carte = cartes.getJSONObject(i);
                JSONObject shown = new JSONObject().put("idcl", abonne.getString("code"));
                for (String field : FIELDS) shown.put(field, carte.getString(field));
                JSONObject type = type(s, carte.getString("Type"));
                shown.put("url", "http://127.0.0.1:" + BankServer.PORT + BankServer.BASE + "images/carte-"
                        + (type == null ? "" : type.getString("image")) + ".png");
                list.put(shown);
            }
            return Reply.ok(new JSONObject().put("Cartes", list));
        });
        s.open("GET", "images/{name}", call -> {
            JSONArray types = s.data.getJSONArray("typesCartes");
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                if (call.var(0).equals("carte-" + type.getString("image") + ".png")) {
                    return Reply.png(image(Color.decode(type.getString("couleur"))));
                }
            }
            return Reply.status(404, "Image introuvable");
        });
        s.route("GET", "Carte/extraitCarte/{numero}/{page}", call -> {
            JSONObject carte = card(call, call.var(0));
            if (carte == null) return Reply.message("Carte introuvable");
            return Reply.ok(new JSONObject().put("Extraits", BankServer.list(carte, "operations")));
        });
        s.route("GET", "Carte/typeCarte", call -> {
            JSONArray list = new JSONArray();
            JSONArray types = s.data.getJSONArray("typesCartes");
            for (int i = 0; i < types.length(); i++) {
                list.put(new JSONObject().put("nom", types.getJSONObject(i).getString("nom")));
            }
            return Reply.ok(new JSONObject().put("typesCartes", list));
        });
        s.route("PUT", "Carte/demandeCarte", call -> {
            JSONObject abonne = call.subscriber();
            JSONObject body = call.json();
            if (type(s, body.optString("Type")) == null) return answer(false, "Type de carte inconnu");
            if (!ownAccount(abonne, body.optString("Rib"))) return answer(false, "Compte inconnu");
            if (!office(s, body.optString("Adresse"))) return answer(false, "Veuillez choisir le bureau de retrait");
            JSONArray demandes = BankServer.list(abonne, "demandesCartes");
            String id = "DC" + abonne.getString("code") + String.format("%03d", demandes.length() + 1);
            demandes.put(new JSONObject().put("IDDEMANDE", id).put("DATEDEMANDE", DAY.format(new Date()))
                    .put("TYPECARTE", body.getString("Type")).put("RIPCARTE", body.getString("Rib"))
                    .put("ETATDEMANDE", "En cours").put("Adresse", body.getString("Adresse")));
            return answer(true, "Votre demande de carte a été enregistrée sous la référence " + id);
        });
        s.route("GET", "Carte/historiqueCarte/{code}/{from}/{to}", call -> {
            Date from = day(call.var(1));
            Date to = day(call.var(2));
            JSONArray list = new JSONArray();
            JSONArray demandes = BankServer.list(call.subscriber(), "demandesCartes");
            for (int i = 0; i < demandes.length(); i++) {
                JSONObject demande = demandes.getJSONObject(i);
                Date date = day(demande.getString("DATEDEMANDE"));
                if (from != null && to != null && !date.before(from) && !date.after(to)) {
                    JSONObject shown = new JSONObject(demande.toString());
                    shown.remove("Adresse");
                    list.put(shown);
                }
            }
            return Reply.ok(new JSONObject().put("Cartes", list));
        });
        s.route("POST", "Carte/blocageCarte", call -> blockOrUnblock(call, "BLOQUE"));
        s.route("POST", "Carte/deblocageCarte", call -> blockOrUnblock(call, "ACTIVE"));
        s.route("POST", "Carte/recalculCarte", call -> {
            JSONObject carte = card(call, call.json().optString("numCarte"));
            if (carte == null) return answer(false, "Carte introuvable");
            BankServer.list(carte, "recalculsPin").put(new JSONObject().put("date", DAY.format(new Date()))
                    .put("etat", "En cours"));
            return answer(true, "Votre demande de recalcul du code PIN a été enregistrée. "
                    + "Le nouveau code PIN vous sera remis au bureau de poste.");
        });
        s.route("POST", "Carte/plafondCarte", call -> {
            JSONObject body = call.json();
            JSONObject carte = card(call, body.optString("numCarte"));
            if (carte == null) return answer(false, "Carte introuvable");
            BigDecimal[] asked = new BigDecimal[LIMITS.length];
            for (int i = 0; i < LIMITS.length; i++) {
                asked[i] = amount(body.optString(LIMITS[i][2]));
                if (asked[i] == null) return answer(false, "Montant de plafond invalide");
            }
            for (int i = 0; i < LIMITS.length; i++) {
                String held = carte.getString(LIMITS[i][0]);
                // a limit the card does not have ("" or "0") stays so; the app sends "0" for it
                if (held.isEmpty() || held.equals("0")) continue;
                BigDecimal used = new BigDecimal(held).subtract(new BigDecimal(carte.getString(LIMITS[i][1])));
                BigDecimal rest = asked[i].subtract(used).max(BigDecimal.ZERO);
                carte.put(LIMITS[i][0], format(asked[i])).put(LIMITS[i][1], format(rest));
            }
            return answer(true, "Les plafonds de votre carte ont été modifiés");
        });
    }

    /** Blocks or unblocks the call's card when its PIN is right. */
    private static Reply blockOrUnblock(Call call, String etat) throws Exception {
        JSONObject body = call.json();
        JSONObject carte = card(call, body.optString("numCarte"));
        if (carte == null) return answer(false, "Carte introuvable");
        if (!carte.getString("pin").equals(body.optString("pin"))) return answer(false, "Code PIN incorrect");
        boolean block = etat.equals("BLOQUE");
        if (carte.getString("Etat").equals(etat)) {
            return answer(false, block ? "Votre carte est déjà bloquée" : "Votre carte n'est pas bloquée");
        }
        carte.put("Etat", etat);
        return answer(true, block ? "Votre carte a été bloquée" : "Votre carte a été débloquée");
    }

    /** {"message": "OK" or "KO", "responsetext": text}, the answer the card screens read. */
    private static Reply answer(boolean ok, String text) throws Exception {
        return Reply.ok(new JSONObject().put("message", ok ? "OK" : "KO").put("responsetext", text));
    }

    /** The logged-in subscriber's card of that number, or null. */
    private static JSONObject card(Call call, String numero) throws Exception {
        return BankServer.find(BankServer.list(call.subscriber(), "cartes"), "Numero", numero);
    }

    /** The card type of that name, or null. */
    private static JSONObject type(BankServer s, String nom) throws Exception {
        return BankServer.find(s.data.getJSONArray("typesCartes"), "nom", nom);
    }

    /** Whether that RIB is one of the subscriber's current (CC) accounts. */
    private static boolean ownAccount(JSONObject abonne, String rib) throws Exception {
        JSONArray comptes = BankServer.list(abonne, "comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONObject compte = comptes.getJSONObject(i);
            if (compte.getString("TypeCompte").equals("CC") && compte.getString("Rib").equals(rib)) return true;
        }
        return false;
    }

    /** Whether the address names a post office as the app writes it: "code nom". */
    private static boolean office(BankServer s, String adresse) throws Exception {
        JSONArray bureaux = s.data.getJSONArray("bureaux");
        for (int i = 0; i < bureaux.length(); i++) {
            JSONObject b = bureaux.getJSONObject(i);
            if (adresse.equals(b.getString("code") + " " + b.getString("nom"))) return true;
        }
        return false;
    }

    private static Date day(String text) {
        try {
            DAY.setLenient(false);
            return DAY.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A limit as typed (digits, maybe decimals), or null when it is not one. */
    private static BigDecimal amount(String text) {
        return text.matches("[0-9]+(\\.[0-9]{1,3})?") ? new BigDecimal(text) : null;
    }

    private static String format(BigDecimal amount) {
        return String.format(Locale.ROOT, "%.3f", amount);
    }

    /** A small card picture in the type's colour. */
    private static byte[] image(Color colour) throws Exception {
        BufferedImage image = new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 86, 54);
        g.setColor(Color.WHITE);
        g.fillRect(8, 20, 14, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
