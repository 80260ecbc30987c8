/*
 * Holds a profile load's request status and, on failure, its ProfileException.
 */
package com.fendador.colortrue.profile;

import com.fendador.colortrue.api.ProfileException;
import com.fendador.colortrue.api.ProfileRequestResult;

class ProfileResult {
	ProfileRequestResult status;
	ProfileException error;
	
}
