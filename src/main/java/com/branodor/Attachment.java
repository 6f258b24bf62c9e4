package com.branodor;

import java.io.InputStream;

/**
 * A file to upload: the name that it goes under and the stream of its bytes.
 */
public class Attachment {
    /**
     * The name serves as both the form field name and the file name of the uploaded part.
     */
    private final String name;
    private final InputStream inputStream;

    public Attachment(String name, InputStream inputStream) {
        this.name = name;
        this.inputStream = inputStream;
    }

    public String getName() {
        return name;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
