package org.jalrenor.repomd.conan.index;

/**
 * Metadata read from a conanfile.py; a field stays null when the recipe does not set it.
 */
public class ConanRecipeMetadata {
	/**
	 * No checks here: each setter stores its value as given, null included, and the getter returns
	 * it.
	 */
	private String author;
	private String url;
	private String license;

	public String getAuthor() {
		return author;
	}

	public String getUrl() {
		return url;
	}

	public String getLicense() {
		return license;
	}

	public void setAuthor(String value) {
		author = value;
	}

	public void setUrl(String value) {
		url = value;
	}

	public void setLicense(String value) {
		license = value;
	}
}
