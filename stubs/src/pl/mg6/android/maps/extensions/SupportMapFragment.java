/*
 * Stand-in for the map fragment of the Android Maps Extensions library: a support-v4
 * Fragment whose view is a plain map-coloured area (nothing is rendered) and whose
 * getExtendedMap() is the stand-in GoogleMap.
 */
package pl.mg6.android.maps.extensions;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
    }

    public GoogleMap getExtendedMap() {
        return map;
    }
}
