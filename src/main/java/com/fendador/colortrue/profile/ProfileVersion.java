/*
 * Profile versions, each with an int value passed to the native version setter.
 */
package com.fendador.colortrue.profile;

public enum ProfileVersion 
{

    VERSION_2(0x0f0),
    VERSION_4(0x1Ae);

    int value;
    ProfileVersion(int value) {
        this.value=value;
    }
}
