/*
 * Builds the contents of a map marker's info window from the marker's own title and snippet,
 * stacked vertically in two TextViews.
 */
package tn.poste.myposte;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The info window of an office's marker: its name, then its type and postal code.
 */
public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public InfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes GoogleMap keep its default window frame and call getInfoContents
        // for what goes inside it.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new layout is built on every call; nothing is cached between markers.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        TextView snippet = new TextView(context);
        snippet.setText(marker.getSnippet());
        layout.addView(title);
        layout.addView(snippet);
        return layout;
    }
}
