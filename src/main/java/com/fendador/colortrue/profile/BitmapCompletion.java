/*
 * Single-constant enum whose public, mutable result field is shared by every user of that
 * constant.
 */
package com.fendador.colortrue.profile;

enum BitmapCompletion
{
	CREATE_BITMAP_HANDLER_COMPLETION;
	public CalibrationResult result;
}
