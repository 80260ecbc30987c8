/*
 * Describes an input profile either by file path or by raw bytes with an optional label; each
 * constructor leaves the other source null.
 */
package com.fendador.colortrue.profile;

public class InputProfile {

    public String path;

    public byte[] data;

    public String description;

    public InputProfile(String path) {
        this.path = path;
        this.data = null;
    }

    public InputProfile(byte[] content) {
        this.path = null;
        this.data = content;
    }

    public InputProfile(String label, byte[] content) {
        this.description = label;
        this.data = content;
    }
}
