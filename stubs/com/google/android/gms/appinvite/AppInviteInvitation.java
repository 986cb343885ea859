// Stand-in for Google Play services' app invites (com.google.android.gms.appinvite): the invite
// service is not rebuilt; the invitation screen is a plain intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent of the screen that sends app invitations: its own action, with the title,
 * message, call to action and image as extras. Nothing here answers it.
 */
public final class AppInviteInvitation {
	private AppInviteInvitation() {
	}

	public static final class IntentBuilder {
		private final Intent intent = new Intent( "com.google.android.gms.appinvite.SEND_INVITATION" );

		public IntentBuilder( CharSequence title ) {
			intent.putExtra( "title", title );
		}

		public IntentBuilder setCustomImage( Uri imageUri ) {
			intent.putExtra( "customImage", imageUri );
			return this;
		}

		public IntentBuilder setMessage( CharSequence message ) {
			intent.putExtra( "message", message );
			return this;
		}

		public IntentBuilder setCallToActionText( CharSequence callToActionText ) {
			intent.putExtra( "callToActionText", callToActionText );
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
