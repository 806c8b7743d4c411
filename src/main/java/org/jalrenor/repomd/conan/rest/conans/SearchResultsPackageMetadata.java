/*
 * Copies a ConanPackageMetadata into plain maps and a list shaped for JSON search results, and the
 * getters expose them as read-only views. Settings and options become name-to-value maps, where a
 * repeated name keeps its last value. Full requires keep their order, and the recipe hash is
 * copied as it is. With only private adders, the contents are fixed once the constructor returns.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;

public class SearchResultsPackageMetadata {
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, String> options = new HashMap<>();
    private final List<String> fullRequires = new ArrayList<>();
    private String recipeHash = "";

    public SearchResultsPackageMetadata(ConanPackageMetadata packageMetadata){
        // iterate over packageMetadata lists, and translate
        for (ConanPackageMetadata.Pair setting : packageMetadata.getSettings())
            this.addSetting(setting.getKey(), setting.getValue());

        // Options are read through the options field of the object getOptions() returns, not
        // directly from getOptions().
        for (ConanPackageMetadata.Pair option : packageMetadata.getOptions().options)
            this.addOption(option.getKey(), option.getValue());

        for (String require : packageMetadata.getFullRequires())
            this.addFullRequire(require);

        this.recipeHash = packageMetadata.getRecipeHash();
    }

    /**
     * Returns a view backed by the map, so callers see its contents but any attempt to modify it
     * throws UnsupportedOperationException.
     */
    public Map<String, String> getSettings() {
        return Collections.unmodifiableMap(settings);
    }

    public Map<String, String> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    /**
     * Jackson writes this list under the key "requires" and the recipe hash under "recipe_hash",
     * not under the getter-derived names.
     */
    @JsonProperty("requires")
    public List<String> getFullRequires() {
        return Collections.unmodifiableList(fullRequires);
    }

    @JsonProperty("recipe_hash")
    public String getRecipeHash() { return recipeHash; }

    private void addSetting(String name, String value) {
        settings.put(name, value);
    }

    private void addOption(String name, String value) {
        options.put(name, value);
    }

    private void addFullRequire(String name) {
        fullRequires.add(name);
    }
}
