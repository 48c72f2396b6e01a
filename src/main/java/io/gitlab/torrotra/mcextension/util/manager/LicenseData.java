/*
 * Immutable holder pairing an extension ID with a license-check URL and token.
 */
package io.gitlab.torrotra.mcextension.util.manager;

public record LicenseData(String extensionId, String url, String token) {}
