/*
 * Holds every field of one office or cash machine as a string, including coordinates, image,
 * services, hours and contacts; BureauDabAdapter reads name, address, code, type, state and
 * distance.
 */
package model;

public class BureauDabItem {
    /**
     * Coordinates are kept as text, exactly as passed in.
     */
    String nom, adresse, code, type,etat,distance,longitude,latitude,image,services,horaire,tel,fax,email,responsable;


    /**
     * Parameter order differs from the field list: state and distance come before type, so callers
     * pass nom, adresse, code, etat, distance, type, then longitude onward.
     */
    public BureauDabItem(String nom, String adresse, String code, String etat, String distance, String type, String longitude, String latitude, String image, String services,String horaire,String tel,String fax,String email,String responsable) {
        this.nom = nom;
        this.adresse = adresse;
        this.code = code;
        this.etat=etat;this.distance=distance;
        this.type = type;
        this.longitude = longitude;
        this.latitude = latitude;
        this.image = image;
        this.services = services;
        this.horaire=horaire;
        this.tel=tel;
        this.fax=fax;
        this.email=email;
        this.responsable=responsable;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getNom() {
        return nom;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getEtat() {
        return etat;
    }
    public String getDistance() {
        return distance;
    }

    public String getImage() {
        return image;
    }

    public String getServices() {
        return services;
    }

    public String getHoraire() {
        return horaire;
    }

    public String getTel() {
        return tel;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getResponsable() {
        return responsable;
    }
}
