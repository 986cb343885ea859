/*
 * Translates neutral ad role labels into platform ad IDs. Each label can be mapped only once, and
 * labels with no entry fall back to the ID stored under the null key.
 */
package ca.lanlano.gdx.ads;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;

public class AdRoleMap {

	private HashMap<String, String> ids = new HashMap<>( 8 );

	public AdRoleMap() {
	}

	public AdRoleMap( String... mappings ) {
		// Arguments alternate between label and ID, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < mappings.length; i += 2) {
			put( mappings[i], mappings[i + 1] );
		}
	}

	public AdRoleMap put( String neutralId, String platformId ) {
		if (neutralId == null) {
			throw new NullPointerException( "neutralId" );
		}
		if (platformId == null) {
			throw new NullPointerException( "platformId" );
		}
		if (ids.put( neutralId, platformId ) != null) {
			throw new IllegalArgumentException( "id remapped: " + neutralId );
		}
		return this;
	}

	public String map( String neutralId ) {
		String platformId = ids.get( neutralId );
		if (platformId == null) {

			platformId = ids.get( null );
			if (neutralId != null) {
				Gdx.app.log( "AdServer", "using fallback ID for " + neutralId );
			}
		}
		return platformId;
	}

	public void setFallback( String platformId ) {
		// The ID goes under the null key that map consults, bypassing the null and duplicate
		// checks in put.
		ids.put( null, platformId );
	}
}
