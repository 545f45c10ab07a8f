// Stand-in for Play services Places' AutocompleteFilter: the kind of place a search asks for;
// ignored, as no search runs on this host.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {}

    public static final class Builder {
        public Builder setTypeFilter(int type) { return this; }
        public AutocompleteFilter build() { return new AutocompleteFilter(); }
    }
}
