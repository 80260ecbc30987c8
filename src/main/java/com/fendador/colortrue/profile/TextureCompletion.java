/*
 * Single-constant enum whose mutable payload carries one TaskResult, shared by every task.
 */
package com.fendador.colortrue.profile;

enum TextureCompletion
{
	CREATE_TEXTURE_DATA_HANDLER_COMPLETION;
	public TaskResult payload;
}
