/*
 * Host stand-in: the work context the repository manager hands the Conan plug-in for one request.
 */
package org.jalrenor.repomd.host;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

public class HostWorkContext implements ConanWorkContext {
	private final String baseUrl;
	private final ArtifactAttributesProvider attributesProvider;
	private final boolean checksumDeploySupported;

	public HostWorkContext(String baseUrl, ArtifactAttributesProvider attributesProvider, boolean checksumDeploySupported) {
		this.baseUrl = baseUrl;
		this.attributesProvider = attributesProvider;
		this.checksumDeploySupported = checksumDeploySupported;
	}

	@Nonnull
	@Override
	public String getBaseURL() {
		return baseUrl;
	}

	@Nonnull
	@Override
	public ArtifactAttributesProvider getArtifactAttributesProvider() {
		return attributesProvider;
	}

	@Override
	public boolean isChecksumDeploySupported() {
		return checksumDeploySupported;
	}
}
