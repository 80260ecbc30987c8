/*
 * Pairs an input profile with the rendering intent to apply to it.
 */
package com.fendador.colortrue.profile;

public class PrinterSettings {

    public RenderingIntent intent;
    public InputProfile data;

    public PrinterSettings(InputProfile data, RenderingIntent intent) {
        this.data = data;
        this.intent = intent;
    }
}
