package ca.lanlano.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

/**
 * The shared shaders that change how a sprite batch draws. Each is made once,
 * when this object is made (a GL context is needed), and the same instance is
 * returned on every call. A shader that does not compile is logged and
 * reported as {@code null}, which a batch takes as its default shader.
 * <p>
 * The shaders use a sprite batch's attributes and uniforms. Each mixes the
 * normal colour with its effect by its {@link Shader#setAmount(float) amount},
 * which starts at 1 (the full effect).
 */
public class Shaders implements Disposable {

	private static final String TAG = "Shaders";

	/** The vertex shader of every effect; the same as a sprite batch's own. */
	private static final String VERTEX = ""
		+ "attribute vec4 " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
		+ "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
		+ "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
		+ "uniform mat4 u_projTrans;\n"
		+ "varying vec4 v_color;\n"
		+ "varying vec2 v_texCoords;\n"
		+ "void main() {\n"
		+ "  v_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
		+ "  v_color.a = v_color.a * (255.0/254.0);\n"
		+ "  v_texCoords = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
		+ "  gl_Position = u_projTrans * " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
		+ "}\n";

	/**
	 * The start of every fragment shader: it computes the normal colour {@code c}
	 * and its luminance {@code lum}. Each effect then sets {@code fx}, the colour
	 * with the full effect.
	 */
	private static final String FRAGMENT_HEAD = ""
		+ "#ifdef GL_ES\n"
		+ "precision mediump float;\n"
		+ "#endif\n"
		+ "varying vec4 v_color;\n"
		+ "varying vec2 v_texCoords;\n"
		+ "uniform sampler2D u_texture;\n"
		+ "uniform float u_amount;\n"
		+ "void main() {\n"
		+ "  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n"
		+ "  float lum = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n";

	/**
	 * An amount of 0 gives c.rgb and 1 gives fx; 0.5 is halfway between. The alpha always comes
	 * from c, so no effect changes transparency.
	 */
	private static final String FRAGMENT_TAIL = ""
		+ "  gl_FragColor = vec4(mix(c.rgb, fx, u_amount), c.a);\n"
		+ "}\n";

	/** Grey of the same brightness. */
	private static final String GREYSCALE = "  vec3 fx = vec3(lum);\n";

	/** Grey tinted toward a pale icy blue. */
	private static final String FROSTED = "  vec3 fx = mix(vec3(lum), vec3(0.8, 0.93, 1.0), 0.45);\n";

	/** Mostly grey and darkened, for things that are inactive. */
	private static final String FADED = "  vec3 fx = mix(c.rgb, vec3(lum), 0.6) * 0.6;\n";

	/**
	 * Each of these is null when its shader failed to compile. dispose() skips those.
	 */
	private final Shader greyscale, frosted, faded;

	public Shaders() {
		greyscale = create("greyscale", GREYSCALE);
		frosted = create("frosted", FROSTED);
		faded = create("faded", FADED);
	}

	private static Shader create(String name, String effect) {
		// Each effect must declare vec3 fx. The head opens main() and the tail closes it, so the
		// pieces compile only when joined in this order.
		Shader sh = new Shader(VERTEX, FRAGMENT_HEAD + effect + FRAGMENT_TAIL);
		if (!sh.isCompiled()) {
			Gdx.app.error(TAG, "the " + name + " shader did not compile: " + sh.getLog());
			// The failed program is released here, so dispose() never sees it.
			sh.dispose();
			return null;
		}
		return sh;
	}

	/**
	 * @return the shader that draws in shades of grey, or null
	 */
	public Shader greyscale() {
		return greyscale;
	}

	/**
	 * @return the shader that draws in icy tones, or null
	 */
	public Shader frosted() {
		return frosted;
	}

	/**
	 * @return the shader that draws greyed and darker, or null
	 */
	public Shader faded() {
		return faded;
	}

	@Override
	public void dispose() {
		if (greyscale != null) greyscale.dispose();
		if (frosted != null) frosted.dispose();
		if (faded != null) faded.dispose();
	}

	/**
	 * A shader whose effect is mixed with the normal colour by an amount.
	 */
	public static class Shader extends ShaderProgram {

		/**
		 * This starts at 1, so a new shader gives the full effect.
		 */
		private float amount = 1f;

		public Shader(String vertexShader, String fragmentShader) {
			super(vertexShader, fragmentShader);
		}

		/**
		 * Sets how strong the effect is. It takes effect when the shader is
		 * next bound, so it may be set at any time.
		 *
		 * @param amount 0 for the normal colour, 1 for the full effect
		 */
		public void setAmount(float amount) {
			this.amount = amount;
		}

		@Override
		public void bind() {
			// super.bind() runs first because a uniform can be set only on the bound program.
			super.bind();
			// Looked up without pedantic checks: a driver may report the uniform as unused.
			int location = fetchUniformLocation("u_amount", false);
			if (location != -1) {
				// The amount is set on every bind, so a batch that switches to this shader uses
				// the latest amount.
				setUniformf(location, amount);
			}
		}
	}
}
