/*
 * Outcome of one table build: an error or a status, both starting null.
 */
package com.fendador.colortrue.profile;

import com.fendador.colortrue.api.ProcessStatus;
import com.fendador.colortrue.api.ProfileError;

class TaskResult
{
	ProfileError error;
	ProcessStatus status;
	TaskResult()
	{
	}
}
