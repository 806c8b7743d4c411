/*
 * Reads an artifact's content from the repository as text and parses it as conaninfo.txt into
 * package metadata. Read failures and format errors both reach callers as an unchecked
 * RuntimeException with the original as its cause.
 */
package org.jalrenor.repomd.conan.index;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.ConanInfoException;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

/**
 * Class to extract the text from the conaninfo.txt file and send it to the parsing method
 */

public class ConanPackageMetadataExtractor implements PackageMetadataExtractor<ConanWorkContext, ConanPackageMetadata, Artifact> {

	@Override
	public ConanPackageMetadata extract(Repo repo, Artifact artifact) {
		// The stream is closed even when parsing throws.
		try (InputStream input = repo.read(artifact.getPath())) {
			// This overload of IOUtils.toString decodes with the platform default charset.
			String content = IOUtils.toString(input);
			return ConanInfoParser.parseMetadata(content);

		} catch (IOException | ConanInfoException e) {
			throw new RuntimeException(e);
		}
	}
}
