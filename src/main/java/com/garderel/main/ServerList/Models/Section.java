package com.garderel.main.ServerList.Models;

import java.util.List;

/** A named part of the server list, such as "Favourites" or "All". */
public class Section {
    private final String sectionName;
    private final List<LocationModel> sectionItems;

    /**
     * Keeps the given list itself, so later changes to that list show in the section.
     */
    public Section(String sectionName, List<LocationModel> sectionItems) {
        this.sectionName = sectionName;
        this.sectionItems = sectionItems;
    }

    public String getSectionName() { return sectionName; }
    public List<LocationModel> getSectionItems() { return sectionItems; }
}
