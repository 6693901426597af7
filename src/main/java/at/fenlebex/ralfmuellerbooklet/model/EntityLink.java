package at.fenlebex.ralfmuellerbooklet.model;

public class EntityLink {
    public String label;
    public String description;
    public String uri;
    public String type;

    public EntityLink(String uri, String label) {
        this.uri = "notfallfibel://entity/" + uri;
        this.label = label;
    }

    public EntityLink(String uri, String label, String description) {
        this.uri = "notfallfibel://entity/" + uri;
        this.label = label;
        this.description = description;
    }
}
