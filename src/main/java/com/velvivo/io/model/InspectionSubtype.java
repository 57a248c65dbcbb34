/*
 * Names a subtype of an inspection type. It is either copied by position from a parent's subtype
 * list or created from a bare name with index -1.
 */
package com.velvivo.io.model;

public class InspectionSubtype {

    private int index = -1;

    public String name;

    public InspectionSubtype(int index, InspectionType subtypesParent) throws NoParentException {
        if (subtypesParent == null) {
            throw new NoParentException();
        }
        // Reading the parent's subtypes may build its default list. If the entry is null, the name
        // stays null and the index stays -1.
        InspectionSubtype defaultSubtype = subtypesParent.getSubtypes().get(index);
        if (defaultSubtype != null) {
            this.name = defaultSubtype.name;
            this.index = index;
        }
    }

    public InspectionSubtype(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public class NoParentException extends Exception {}
}
