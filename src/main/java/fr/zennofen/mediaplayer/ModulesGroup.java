/*
 * Holds a named group with an optional description and an insertion-ordered, growable list of
 * Series, filled through add.
 */
package fr.zennofen.mediaplayer;

import java.util.ArrayList;
import java.util.List;

//Un ModulesGroup correspond à la catégorie d'une série
public class ModulesGroup
{
    private String mName;   // Nom du groupe

    private String mDescription;

    /**
     * getSeries hands out this list itself, so changes made by a caller change the group.
     */
    private List<Series> mSeries;

    public ModulesGroup(String name) {
        mName = name;
        mSeries = new ArrayList<>();
    }

    /**
     * The one-argument constructor leaves the description null.
     */
    public ModulesGroup(String name, String description) {
        mName = name;
        mDescription = description;
        mSeries = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean add(Series s) {
        return mSeries.add(s);
    }

    /**
     * An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public Series get(int i) {
        return mSeries.get(i);
    }

    public List<Series> getSeries() {
        return mSeries;
    }
}
