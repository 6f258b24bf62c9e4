package com.branodor.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Holds the file that the app last received, between the screen that stores it and the one that
 * uploads it.
 */
public class GlobalData {
    private static GlobalData instance;

    private String resumeName;
    /**
     * Null until a file is stored; the tests set it back to null to mean none.
     */
    private File resumeFile;

    /**
     * Synchronized so that two threads asking at once cannot each create and hand out their own
     * instance.
     */
    public static synchronized GlobalData getInstance() {
        if (instance == null) {
            instance = new GlobalData();
        }
        return instance;
    }

    public void setResumeName(String resumeName) {
        this.resumeName = resumeName;
    }

    public void setResumeFile(File resumeFile) {
        this.resumeFile = resumeFile;
    }

    /**
     * Opens the stored file; with none stored this throws.
     */
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(resumeFile);
    }
}
