package at.fenlebex.ralfmuellerbooklet.model;

public class EntityLink {
    public String label;
    public String description;
    public String uri;
    public String type;

    public EntityLink(String entityId, String label) {
        this.uri = "notfallfibel://entity/" + entityId;
        this.label = label;
    }

    public EntityLink(String entityId, String label, String description) {
        this.uri = "notfallfibel://entity/" + entityId;
        this.label = label;
        this.description = description;
    }
}
