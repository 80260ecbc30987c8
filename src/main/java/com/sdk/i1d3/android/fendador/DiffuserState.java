/*
 * Diffuser states: open, closed or unspecified. Unlike its sibling enums, this one is public.
 */
package com.sdk.i1d3.android.fendador;

public enum DiffuserState {
    OPEN, CLOSED, UNSPECIFIED
}
