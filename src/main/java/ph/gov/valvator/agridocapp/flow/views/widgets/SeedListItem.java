/*
 * Rows for a sectioned seed list. Header rows carry only a title; item rows wrap one Seed and its
 * favorite flag. processSeeds builds the whole list in a fixed order: a header followed by its
 * seeds, for Favorites, Irrigated, Rainfed, Saline and Uncategorized. The favorite flag is read
 * from the Favorite table when a row is built, and toggleFavorite saves or deletes the matching
 * row.
 */
package ph.gov.valvator.agridocapp.flow.views.widgets;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.sources.db.models.Favorite;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;

public class SeedListItem {

    private String name;
    private boolean expanded;
    private boolean favorite;
    private Seed seed;
    /**
     * Either TYPE_HEADER or TYPE_ITEM, fixed by the constructor. Header rows have a null seed.
     */
    private int type;
    private boolean selected;

    public static final int TYPE_HEADER = 2;
    public static final int TYPE_ITEM = 1;

    public SeedListItem(String header) {
        // Headers start expanded, unselected and never favorite.
        type = TYPE_HEADER;
        name = header;
        favorite = false;
        expanded = true;
        selected = false;
    }

    public SeedListItem(Seed s) {
        type = TYPE_ITEM;
        seed = s;
        name = seed.toString();
        // Each item does one database lookup when it is built.
        favorite = Favorite.getByType(Favorite.TYPE_RICE_VARIETY, s.getId()) != null;
        expanded = true;
        selected = false;
    }

    public static List<SeedListItem> processSeeds() {
        List<SeedListItem> list = new ArrayList<>();

        // Each header is added even when its section has no seeds, so an empty section still shows
        // its title.
        list.add(new SeedListItem("Favorites"));
        list.addAll(toSeedListItems(Seed.favorites()));

        list.add(new SeedListItem("Irrigated"));
        list.addAll(toSeedListItems(Seed.byEnvironment(Seed.IRRIGATED)));

        list.add(new SeedListItem("Rainfed"));
        list.addAll(toSeedListItems(Seed.byEnvironment(Seed.RAINFED)));

        list.add(new SeedListItem("Saline"));
        list.addAll(toSeedListItems(Seed.byEnvironment(Seed.SALINE)));

        list.add(new SeedListItem("Uncategorized"));
        list.addAll(toSeedListItems(Seed.byEnvironment(Seed.UNCATEGORIZED)));

        return list;
    }

    /**
     * Returns a new list in the input order; an empty input gives an empty list.
     */
    public static List<SeedListItem> toSeedListItems(List<Seed> seedList) {
        List<SeedListItem> list = new ArrayList<>();

        for(Seed seed: seedList) {
            list.add(new SeedListItem(seed));
        }

        return list;
    }

    public Seed getSeed() {
        return seed;
    }

    public int getType() {
        return type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only flips the flag. Hiding the seeds under a collapsed header is left to whoever reads
     * isExpanded.
     */
    public void toggleExpanded() {
        expanded = !expanded;
    }

    /**
     * Meant for item rows, since it reads the seed's id.
     */
    public void toggleFavorite() {
        // The flag flips first, then the Favorite row for this seed is saved or deleted.
        // This relies on the flag matching the database.
        favorite = !favorite;

        if(favorite) {
            Favorite f = new Favorite();
            f.type = Favorite.TYPE_RICE_VARIETY;
            f.value = seed.getId();
            f.save();
        } else {
            Favorite.getByType(Favorite.TYPE_RICE_VARIETY, seed.getId()).delete();
        }
    }
}
