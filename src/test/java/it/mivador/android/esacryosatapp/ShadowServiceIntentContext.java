package it.mivador.android.esacryosatapp;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The part of the OS that Robolectric leaves out for startService: as on a device, the started
 * service gets the intent as it was at the call, even if the caller changes it afterwards.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceIntentContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		return super.startService(new Intent(service));
	}
}
