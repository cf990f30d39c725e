package com.fenretix.volley.oio;

/**
 * One file part of a multipart body.
 */
public class DataPart {
    private final String fileName;
    private final byte[] content;

    public DataPart(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * No type is given to a part, so none is written.
     */
    public String getType() {
        return null;
    }
}
