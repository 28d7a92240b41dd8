package io.github.beltano.masthead.writer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Turns article text into paper copy. A backend that holds resources should override {@link #close()} to
 * release them; stateless backends keep the no-op default.
 */
public interface Writer extends AutoCloseable {
	/** Short name for logs. */
	String name();

	/**
	 * Produces one article.
	 *
	 * @param timeout how long the writer may take
	 * @return the rewritten paper-column body
	 */
	String write(String style, String copy, Duration timeout) throws Exception;

	/**
	 * The paper-budget selection. By default it is ordinary writing.
	 */
	default String writePaper(final String style, final String copy, final Duration timeout) throws Exception {
		return write(style, copy, timeout);
	}

	/**
	 * Declaring no checked exception lets try-with-resources on a Writer skip catching Exception.
	 */
	@Override
	default void close() {}

	/**
	 * The API key: an api-key-file first, then the named environment variable, then an inline key (which
	 * is warned about as readable in config.yml). The empty string means there is no key.
	 *
	 * @param keyFile the api-key-file, or blank
	 * @param envVarName the environment variable to read
	 * @param inlineKey the inline api-key, or blank
	 * @param prefix where these settings are named, put before each setting name in messages
	 */
	static String apiKey(final String keyFile, final String envVarName, final String inlineKey, final String prefix, final Logger logger)
			throws IOException {
		// A set key file wins outright: if it is unreadable, empty or invalid, this throws instead
		// of falling back to the environment or inline key.
		if (keyFile != null && !keyFile.isBlank()) {
			// A leading byte-order mark and surrounding whitespace are dropped; oneLine refuses anything else.
			final Path path = Path.of(keyFile.strip());
			final String key;
			try {
				// Only a byte-order mark at the very start is removed; one anywhere else is
				// refused by oneLine.
				key = Files.readString(path).replaceFirst("^\uFEFF", "").strip();
			} catch (IOException | RuntimeException exception) {
				throw new IOException(
						prefix + "api-key-file can't be read (" + exception.getClass().getSimpleName() + ")");
			}
			if (key.isEmpty()) throw new IOException(prefix + "api-key-file is empty");
			try {
				// The permission check runs after the read succeeds and only warns; it never
				// refuses the key.
				final Set<PosixFilePermission> permissions = Files
						.getPosixFilePermissions(path);
				if ((permissions.contains(PosixFilePermission.GROUP_READ)
						|| permissions.contains(PosixFilePermission.OTHERS_READ))
						&& logger != null) {
					logger.warning(prefix
							+ "api-key-file can be read by other users; make it readable only by the server's user (chmod 600)");
				}
			} catch (final UnsupportedOperationException | IOException ignored) {
				// No POSIX permissions to check here; nothing to warn about.
			}
			return oneLine(key, prefix + "api-key-file");
		}
		final String envKey = System.getenv(envVarName);
		// A blank variable falls through to the inline key rather than counting as empty.
		if (envKey != null && !envKey.isBlank()) return oneLine(envKey.strip(), "the " + envVarName + " environment variable");
		if (inlineKey != null && !inlineKey.isBlank()) {
			if (logger != null) {
				logger.warning(prefix
						+ "api-key is in config.yml, where anyone with the plugin folder can read it; api-key-file is safer");
			}
			return oneLine(inlineKey.strip(), prefix + "api-key");
		}
		// Callers treat the empty string as no key; nothing here throws for that case.
		return "";
	}

	/**
	 * A credential must be exactly one line of visible ASCII: any whitespace or control character is refused.
	 */
	private static String oneLine(final String key, final String source) throws IOException {
		// Allowed characters run from 0x21 to 0x7E, so spaces, tabs, interior newlines and any
		// non-ASCII character are refused.
		if (key.chars().anyMatch(character -> character < 0x21 || character > 0x7E))
			throw new IOException(source + " must hold only the key, on one line");
		return key;
	}

	/**
	 * Joins a style instruction to the baseline rules with a blank line, or passes the style through alone
	 * when there is no baseline.
	 */
	static String join(final String baseline, final String style) {
		// With a baseline of "Be brief" and a style of "Wry", the result is "Be brief", a blank
		// line, then "Wry"; a null style counts as empty.
		if (baseline == null || baseline.isBlank()) return style == null ? "" : style;
		return baseline + "\n\n" + (style == null ? "" : style);
	}
}
