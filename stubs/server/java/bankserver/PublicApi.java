/*
 * Part of the stand-in bank server (see BankServer): the public information of the Infos tab —
 * today's exchange rates, the FAQ, the network of post offices and ATMs near a point, and the
 * offices' photos.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class PublicApi {
    /** Places a page of the network lists. */
    static final int PAGE = 20;
    /** A network place's fields, as the data holds them and as the app reads them. */
    private static final String[][] FIELDS = {{"nom", "NomLocal"}, {"adresse", "Adresse"}, {"code", "Code"},
            {"etat", "etatLocal"}, {"type", "TypeLocal"}, {"latitude", "latitude"}, {"longitude", "longitude"},
            {"services", "LesServices"}, {"horaire", "Horaire"}, {"tel", "Tel"}, {"fax", "Fax"},
            {"email", "email"}, {"responsable", "NomResponsable"}};

    static void register(BankServer s) {
        s.route("GET", "Compte/cours", call -> {
            JSONArray devises = s.data.getJSONObject("cours").getJSONArray("devises");
            return Reply.ok(new JSONObject()
                    .put("DateCours", new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
                    .put("Devises", new JSONArray(devises.toString())));
        });
        s.route("GET", "Public/faq", call -> {
            JSONArray list = new JSONArray();
            JSONArray faq = s.data.getJSONArray("faq");
            for (int i = 0; i < faq.length(); i++) {
                JSONObject q = faq.getJSONObject(i);
                list.put(new JSONObject().put("question", q.getString("question")).put("reponse", q.getString("reponse")));
            }
            return Reply.ok(new JSONObject().put("FAQs", list));
        });
        // the places of that gouvernorat and type, nearest to the point first, a page at a time
        s.route("GET", "Public/bureaux/{lat}/{lon}/{gouvernorat}/{type}/{page}", call -> {
            double lat = Double.parseDouble(call.var(0));
            double lon = Double.parseDouble(call.var(1));
            List<JSONObject> found = new ArrayList<>();
            JSONArray bureaux = s.data.getJSONArray("bureaux");
            for (int i = 0; i < bureaux.length(); i++) {
                JSONObject b = bureaux.getJSONObject(i);
                if (b.getString("gouvernorat").equals(call.var(2)) && b.optString("type", "BP").equals(call.var(3))) {
                    found.add(b);
                }
            }
            found.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
            int from = (Integer.parseInt(call.var(4)) - 1) * PAGE;
            JSONArray list = new JSONArray();
            for (int i = Math.max(from, 0); i < Math.min(from + PAGE, found.size()); i++) {
                JSONObject b = found.get(i);
                JSONObject shown = new JSONObject();
                for (String[] field : FIELDS) shown.put(field[1], b.optString(field[0]));
                shown.put("Distance", String.format(Locale.ROOT, "%.1f", distance(lat, lon, b)));
                shown.put("image", b.has("photo") ? "http://127.0.0.1:" + BankServer.PORT + BankServer.BASE
                        + "photos/" + b.getString("photo") + ".png" : "");
                list.put(shown);
            }
            return Reply.ok(new JSONObject().put("PostOffices", list));
        });
        s.open("GET", "photos/{name}", call -> {
            JSONArray bureaux = s.data.getJSONArray("bureaux");
            for (int i = 0; i < bureaux.length(); i++) {
                JSONObject b = bureaux.getJSONObject(i);
                if (b.has("photo") && call.var(0).equals(b.getString("photo") + ".png")) {
                    return Reply.png(photo());
                }
            }
            return Reply.status(404, "Photo introuvable");
        });
    }

    /** Kilometres from the point to the place, on a sphere of the Earth's mean radius. */
    static double distance(double lat, double lon, JSONObject place) {
        double lat2 = Math.toRadians(Double.parseDouble(place.optString("latitude")));
        double lon2 = Math.toRadians(Double.parseDouble(place.optString("longitude")));
        double lat1 = Math.toRadians(lat);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - Math.toRadians(lon)) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** A small picture of an office front: a yellow wall, a door and two windows. */
    private static byte[] photo() throws Exception {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 225, 245));
        g.fillRect(0, 0, 120, 80);
        g.setColor(new Color(242, 197, 0));
        g.fillRect(10, 20, 100, 60);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(50, 48, 20, 32);
        g.setColor(Color.WHITE);
        g.fillRect(20, 34, 20, 14);
        g.fillRect(80, 34, 20, 14);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
