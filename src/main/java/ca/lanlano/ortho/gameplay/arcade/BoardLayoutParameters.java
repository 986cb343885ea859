/*
 * Holds per-level tuning arrays for procedurally generated board layouts, loaded from the internal
 * file boards/<name>.bparam with libGDX Json, which skips fields not declared here. After loading,
 * letters in each time pattern are rewritten into other characters. The static read helpers then
 * pick the entry for a given level from these arrays.
 */
package ca.lanlano.ortho.gameplay.arcade;

import ca.lanlano.ortho.gameplay.bonus.MultiplierPattern;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Json;

/**
 * Stores details about how to procedurally generate a board layout.
 */
public final class BoardLayoutParameters {
	public MultiplierPattern[] maxMultiplierPat;
	public float[] pWordSwapInMiddle;
	public int[] maxSmartDemo;
	public float[] pSmartDemo;
	public float[] pSmartRobot;
	public float[] smartRobotColOff;
	public float smartRobotColDrift;
	public float[] pMinLenRow;
	public int minMinLenRows;
	public float[] minLenOffsetMax;
	public float[] minLenDrift;
	public RandomBonusParameters[] randomBonuses;
	public String[] timePats;
	public float[][] timeColOff;
	public float timeColDrift;
	
	/**
	 * Logs and returns null when the file parses to nothing; in each time pattern, L, M and S in
	 * either case become '~', '"' and a single quote, and other characters are kept.
	 */
	public static BoardLayoutParameters load(String internalName) {
		Json json = new Json();
		json.setIgnoreUnknownFields(true);
		BoardLayoutParameters p = json.fromJson(
				BoardLayoutParameters.class,
				Gdx.files.internal("boards/" + internalName + ".bparam")
		);
		if (p == null) {
			Gdx.app.log("BoardLayout", "failed to load " + internalName);
			return null;
		}
		// A file without time patterns leaves timePats null, which the layout builder allows.
		for(int i=0; p.timePats != null && i<p.timePats.length; ++i) {
			String s = p.timePats[i];
			int len = s.length();
			StringBuilder d = new StringBuilder(len);
			for(int c = 0; c<len; ++c) {
				char ch = s.charAt(c);
				switch(ch) {
					case 'L': case 'l': ch = '~'; break;
					case 'M': case 'm': ch = '"'; break;
					case 'S': case 's': ch = '\''; break;
				}
				d.append(ch);
			}
			p.timePats[i] = d.toString();
		} 
		return p;
	}
	
	/**
	 * Levels past either end are clamped: with a three-entry array, level 7 reads index 2 and
	 * level -1 reads index 0; a null or empty array yields nullValue.
	 */
	static int read(int level, int[] array, int nullValue) {
		return array == null || array.length == 0 ? nullValue : array[
				MathUtils.clamp(level, 0, array.length - 1)
		];
	}
	
	static float read(int level, float[] array, float nullValue) {
		return array == null || array.length == 0 ? nullValue : array[
				MathUtils.clamp(level, 0, array.length - 1)
		];
	}
	
	static <T> T read(int level, T[] array, T nullValue) {
		return array == null || array.length == 0 ? nullValue : array[
				MathUtils.clamp(level, 0, array.length - 1)
		];
	}
	
	/**
	 * Unlike the other overloads, this one yields null only for a null array, and it has no
	 * default value.
	 */
	static float[] read(int level, float[][] array) {
		return array == null ? null : array[
				MathUtils.clamp(level, 0, array.length - 1)
		];
	}
}
