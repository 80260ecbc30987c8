/*
 * Describes an input profile either by file path or by raw bytes with an optional label; each
 * constructor leaves the other source null.
 */
package com.fendador.colortrue.profile;

public class InputProfile {

    public String path;

    public byte[] content;

    public String label;

    public InputProfile(String path) {
        this.path = path;
        this.content = null;
    }

    public InputProfile(byte[] content) {
        this.path = null;
        this.content = content;
    }

    public InputProfile(String label, byte[] content) {
        this.label = label;
        this.content = content;
    }
}
