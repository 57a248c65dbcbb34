/*
 * Names an inspection type, either by copying the entry at a position in the shared DataStorage
 * type list or from a bare name. It holds its subtypes, which default to a list built from
 * DataStorage's default subtype names.
 */
package com.velvivo.io.model;

import com.velvivo.DataStorage;

import java.util.ArrayList;
import java.util.List;

public class InspectionType {

    /**
     * Stays -1 unless the object was built from a non-null stored entry.
     */
    private int index = -1;
    public String name;
    private List<InspectionSubtype> subtypes;

    public InspectionType(int index) {
        InspectionType defaultType = DataStorage.getInstance().getInspectionTypes().get(index);
        if (defaultType != null) {
            this.name = defaultType.name;
            this.index = index;
        }
    }

    public InspectionType(String name) {
        this.name = name;
    }

    public List<InspectionSubtype> getSubtypes() {
        // Built on the first call and cached. Later changes to the defaults are not seen unless
        // addSubtypes replaces the list.
        if (subtypes == null) {
            String[] defaultSubtypeList = DataStorage.getInstance().getDefaultInspectionSubtypesList();

            subtypes = new ArrayList<>();
            for (String aDefaultSubtypeList : defaultSubtypeList) {
                subtypes.add(new InspectionSubtype(aDefaultSubtypeList));
            }
        }
        return subtypes;
    }

    public void addSubtypes(List<InspectionSubtype> subtypes) {
        this.subtypes = subtypes;
    }

    @Override
    public String toString() {
        return  name;
    }
}
