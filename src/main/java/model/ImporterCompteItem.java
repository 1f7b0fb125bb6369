/*
 * Holds one imported account as nature, rib and two Base64 image strings, and implements
 * Parcelable so it can be put into a Bundle or Intent and rebuilt through CREATOR.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImporterCompteItem implements Parcelable {

    String nature;
    String rib;
    String imgcompte;
    String imgselfie;


    public ImporterCompteItem(String nature, String rib, String imgcompte, String imgselfie) {
        this.nature = nature;
        this.rib = rib;
        this.imgcompte = imgcompte;
        this.imgselfie = imgselfie;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: nature, rib, imgcompte, imgselfie;
     * changing one order without the other mixes up values.
     */
    protected ImporterCompteItem(Parcel in) {
        nature = in.readString();
        rib = in.readString();
        imgcompte = in.readString();
        imgselfie = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single items and arrays when
     * unparcelling.
     */
    public static final Creator<ImporterCompteItem> CREATOR = new Creator<ImporterCompteItem>() {
        @Override
        public ImporterCompteItem createFromParcel(Parcel in) {
            return new ImporterCompteItem(in);
        }

        @Override
        public ImporterCompteItem[] newArray(int size) {
            return new ImporterCompteItem[size];
        }
    };

    public String getNature() {
        return nature;
    }

    public String getRib() {
        return rib;
    }

    public String getImgcompte() {
        return imgcompte;
    }

    public String getImgselfie() {
        return imgselfie;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nature);
        dest.writeString(rib);
        dest.writeString(imgcompte);
        dest.writeString(imgselfie);
    }






}
