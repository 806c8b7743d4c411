/*
 * Holds the parsed conaninfo sections as a bean that Jackson serializes, with annotated getters
 * giving snake_case names such as "full_settings". Each Pair serializes as a two-element JSON
 * array [key, value]. Options splits plain options from per-requirement options keyed by package
 * name. All fields stay null until their setter is called, except recipeHash, which starts as "".
 */
package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;
import org.jalrenor.repomd.PackageMetadata;

public class ConanPackageMetadata implements PackageMetadata {

	public static class Pair {
		private String key;
		private String value;

		public Pair(String k, String v) {
			key = k;
			value = v;
		}

		public String getValue() {
			return value;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Serializes a pair as ["os", "Macos"] instead of an object.
		 */
		@JsonValue
		public List<String> getJson() {
			return Arrays.asList(key, value);
		}
	}

	/**
	 * Fields are public and start empty so the parser can add to them directly.
	 */
	public static class Options {
		public List<Pair> options;
		@JsonProperty("req_options")
		public Map<String, List<Pair>> reqOptions;

		public Options() {
			options = new ArrayList<>();
			reqOptions = new HashMap<>();
		}
	}

	private List<Pair> settings;
	private List<Pair> fullSettings;
	private Options fullOptions;
	private Options options;
	/**
	 * The parser only ever sets this to an empty map.
	 */
	private Map<String, String> requires;
	private List<String> fullRequires;
	/**
	 * Empty default so a file without recipe_hash still yields a string.
	 */
	private String recipeHash = "";

	public List<Pair> getSettings() {
		return settings;
	}

	@JsonProperty("full_settings")
	public List<Pair> getFullSettings() {
		return fullSettings;
	}

	public Options getOptions() {
		return options;
	}

	@JsonProperty("full_options")
	public Options getFullOptions() {
		return fullOptions;
	}

	public Map<String, String> getRequires() {
		return requires;
	}

	@JsonProperty("full_requires")
	public List<String> getFullRequires() {
		return fullRequires;
	}

	@JsonProperty("recipe_hash")
	public String getRecipeHash() {
		return recipeHash;
	}

	public void setSettings(List<Pair> value) {
		settings = value;
	}

	public void setFullSettings(List<Pair> value) {
		fullSettings = value;
	}

	public void setOptions(Options value) {
		options = value;
	}

	public void setFullOptions(Options value) {
		fullOptions = value;
	}

	public void setFullRequires(List<String> requires) {
		fullRequires = requires;
	}

	public void setRequires(Map<String, String> value) {
		requires = value;
	}

	public void setRecipeHash(String value) {
		recipeHash = value;
	}
}
