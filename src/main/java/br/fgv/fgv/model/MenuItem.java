package br.fgv.fgv.model;

/**
 * Configurable filter of the catalogue (/FiltrosConfiguraveis). The category is set locally.
 */
public class MenuItem {

    private String id;
    private String name;
    private int category;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
