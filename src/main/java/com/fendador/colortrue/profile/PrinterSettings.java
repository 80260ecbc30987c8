/*
 * Pairs an input profile with the rendering intent to apply to it.
 */
package com.fendador.colortrue.profile;

public class PrinterSettings {

    public RenderingIntent renderingIntent;
    public InputProfile profile;

    public PrinterSettings(InputProfile data, RenderingIntent intent) {
        this.profile = data;
        this.renderingIntent = intent;
    }
}
