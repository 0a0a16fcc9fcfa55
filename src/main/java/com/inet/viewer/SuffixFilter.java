/*
 * Matches and adjusts file names by a fixed set of suffixes, compared case-insensitively, and
 * serves both as a Swing file-chooser filter and as a java.io.FileFilter. The constructor
 * lower-cases every suffix once, so accept and correctFile only lower-case the name they test.
 * correctFile appends the first suffix when none matches, while locateFile looks on disk for an
 * existing file with a suffix added.
 */
package com.inet.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SuffixFilter extends FileFilter implements java.io.FileFilter {

    private String[] suffices;

    /**
     * name explaining the filter
     */
    private String description;

    public SuffixFilter(String suffix, String description) {
        this(new String[]{suffix}, description);
    }

    /**
     * Neither the array nor any element may be null, and correctFile needs at least one suffix
     * because it reads the first.
     */
    public SuffixFilter(String[] suffixes, String description) {
        this.description = description;
        this.suffices = new String[suffixes.length];
        for (int i = 0; i < suffixes.length; i++) {
            suffices[i] = suffixes[i].toLowerCase();
        }
    }

    public File correctFile(File file) {
        String abs = file.getAbsolutePath();

        String checkString = abs.toLowerCase();
        for (int i = 0; i < suffices.length; i++) {
            if (checkString.endsWith(suffices[i])) {
                return file;
            }
        }
        // Example: with suffixes {"pdf", ".txt"}, "report" becomes "report.pdf"; a dot is inserted
        // only when the suffix lacks one.
        String suffix = suffices[0];
        return new File(abs + (suffix.startsWith(".") ? "" : ".") + suffix);
    }

    public File locateFile(File file) {
        if (file.exists()) {
            return file;
        }
        String fileName = file.getAbsolutePath();

        // Suffixes are tried in order and the first existing candidate wins; if none exists, the
        // unchanged file is returned.
        for (int i = 0; i < suffices.length; i++) {
            String candidate = fileName;
            if (!suffices[i].startsWith(".")) {
                candidate += '.';
            }
            candidate += suffices[i];
            File sufFile = new File(candidate);
            if (sufFile.exists()) {
                return sufFile;
            }
        }
        return file;
    }

    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        // Directories, and paths that are not existing files, are accepted.
        if (!f.isFile()) {
            return true;
        }

        String path = f.getName().toLowerCase();
        for (int i = 0; i < suffices.length; i++) {
            if (path.endsWith(suffices[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * get a description for this filter
     *
     * @return description should explain what kind of files would pass this
     * filter
     */
    public String getDescription() {
        return description;
    }
}
