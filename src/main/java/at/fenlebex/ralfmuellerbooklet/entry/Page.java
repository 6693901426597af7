/*
 * Topic entry whose body is a Scenario of steps, plus a separate name field; the parcel appends
 * scenario and then name after TopicEntry's fields.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;

import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

@SuppressWarnings("UnusedDeclaration")
public final class Page extends TopicEntry {

    public static final Creator<Page> CREATOR = ParcelUtils.creatorFor(Page.class);

    private Scenario scenario;
    private String name;

    public Page() {
    }

    private Page(Parcel in) {
        super(in);
        scenario = in.readParcelable(Scenario.class.getClassLoader());
        name = in.readString();
    }

    public Page(String name, String role, Scenario scenario) {
        super(name, role);
        this.scenario = scenario;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    /**
     * Separate from the name passed to the constructor, which goes to TopicEntry.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Requires a scenario; steps come in HashMap order, each followed by a space, then tags are
     * stripped, newlines (such as those between TextBlock lines) become spaces and known terms
     * gain their synonyms.
     */
    @Override
    public String getText() {
        StringBuilder sb = buildSearchText();
        for (Scenario.Step step : scenario.steps.values()) {
            sb.append(step.getText());
            sb.append(" ");
        }
        return replaceKnownTerms(StringUtils.stripTags(sb.toString()).replace('\n', ' '));
    }

    /**
     * The role is the inherited description field.
     */
    @Override
    public String getRole() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(scenario, 0);
        dest.writeString(name);
    }

}
