/*
 * Stand-in for the clustering settings of the Android Maps Extensions library. The
 * stand-in map does not cluster, so these are only kept.
 */
package pl.mg6.android.maps.extensions;

public class ClusteringSettings {
    private boolean addMarkersDynamically;
    private IconDataProvider iconDataProvider;

    public interface IconDataProvider {
        MarkerOptions getIconData(int markersCount);
    }

    /**
     * Only stored; nothing clusters.
     */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings iconDataProvider(IconDataProvider iconDataProvider) {
        this.iconDataProvider = iconDataProvider;
        return this;
    }
}
