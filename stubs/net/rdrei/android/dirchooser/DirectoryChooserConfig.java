/*
 * Stand-in for the DirectoryChooser library's config (the served 3.2 needs com.gu:option, which
 * is not served, and lacks the members called here): what the chooser starts with.
 */
package net.rdrei.android.dirchooser;

public class DirectoryChooserConfig {
    final String newDirectoryName;
    final String initialDirectory;
    final boolean allowReadOnlyDirectory;
    final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(String newDirectoryName, String initialDirectory, boolean allowReadOnlyDirectory,
                                   boolean allowNewDirectoryNameModification) {
        this.newDirectoryName = newDirectoryName;
        this.initialDirectory = initialDirectory;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
    }

    public static DirectoryChooserConfig create(String newDirectoryName, String initialDirectory,
                                                boolean allowReadOnlyDirectory, boolean allowNewDirectoryNameModification) {
        return new DirectoryChooserConfig(newDirectoryName, initialDirectory, allowReadOnlyDirectory,
                allowNewDirectoryNameModification);
    }
}
