/*
 * Callback that receives the outcome of one attempt to show an ad.
 */
package ca.lanlano.gdx.ads;

public interface AdFinishedListener {

	void onAdFinished( AdResult result );
}
