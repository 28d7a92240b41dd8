package io.github.beltano.masthead.edition;

import java.nio.file.Path;

/** Output directories for an edition run; previews go under a preview/ subdirectory. */
public record Outputs(boolean publish, Path root) {
    public static Outputs publish(Path rootDir) {
        return new Outputs(true, rootDir);
    }

    /**
     * A preview's editions and desk sit apart from those of a publish run on the same directory.
     */
    public static Outputs preview(Path baseDir) {
        return new Outputs(false, baseDir.resolve("preview"));
    }

    public Path editionsDir() {
        return root.resolve("editions");
    }

    /** Facts directory, or null when previewing. */
    public Path factsDir() {
        // Callers must handle null: previews write no facts.
        return publish ? root.resolve("data") : null;
    }

    public Path deskDir() {
        return root.resolve("desk");
    }
}
