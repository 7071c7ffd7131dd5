/*
 * Its constructor makes an external texture for camera frames, a 2D render texture, a framebuffer
 * and a shader program, and every later call needs that same GL context. update binds the
 * framebuffer and draws a full-screen quad that samples the camera texture into the render
 * texture. It reallocates the render texture's storage when the size, after orientation, changes,
 * and it turns the sampling coordinates by the quarter turns in the orientation byte.
 * flushCameraTexture replaces the camera texture with a new one, and release deletes every GL
 * object.
 */
package com.pelmeria.natcam;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture into the render texture that the game shows, turned as the
 * orientation says. Made and used on the render thread, where the GL context is.
 */
public final class NatCamRenderer {

    /**
     * Maps the quad's corners from -1 to 1 onto texture coordinates from 0 to 1 after rotation;
     * with one quarter turn, position (1, -1) becomes (1, 1) and samples uv (1, 1).
     */
    private static final String VERTEX_SHADER =
        "attribute vec2 position;\n" +
        "uniform mat2 rotation;\n" +
        "varying vec2 uv;\n" +
        "void main () {\n" +
        "    gl_Position = vec4(position, 0.0, 1.0);\n" +
        "    uv = rotation * position * 0.5 + 0.5;\n" +
        "}\n";
    /**
     * samplerExternalOES is usable only because the extension line comes first.
     */
    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES camera;\n" +
        "varying vec2 uv;\n" +
        "void main () { gl_FragColor = texture2D(camera, uv); }\n";
    /**
     * Four corners in triangle-strip order, 8 floats of 4 bytes each; put leaves the buffer's
     * position at 8, which is why update rewinds it.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

    /**
     * textureWidth and textureHeight hold the size that is allocated now; they start at 0, so the
     * first update allocates.
     */
    private int cameraTexture, renderTexture, framebuffer, program;
    private int width, height, textureWidth, textureHeight;
    /**
     * Low three bits hold the filled quarter-turn count and bit 3 holds the rear flag, as
     * NatCamUtilities encodes them.
     */
    private byte orientation;

    public NatCamRenderer () {
        cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        renderTexture = createTexture(GLES20.GL_TEXTURE_2D);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    public int getCameraTexture () { return cameraTexture; }
    public int getRenderTexture () { return renderTexture; }
    public void setOrientation (byte orientation) { this.orientation = orientation; }
    /**
     * The preview's size before rotation.
     */
    public void setSize (int width, int height) { this.width = width; this.height = height; }
    // A quarter or three-quarter turn swaps the preview's width and height
    public int getWidth () { return NatCamUtilities.ExtractBits(orientation) % 2 == 1 ? height : width; }
    /**
     * For example, orientation 1 counts one turn, an odd number, so a 640 x 480 preview reports
     * 480 x 640.
     */
    public int getHeight () { return NatCamUtilities.ExtractBits(orientation) % 2 == 1 ? width : height; }

    public void update () {
        int targetWidth = getWidth(), targetHeight = getHeight();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Storage is reallocated with no data and reattached to the framebuffer only when the size
        // changes, not on every frame.
        if (targetWidth != textureWidth || targetHeight != textureHeight) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, targetWidth, targetHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTexture, 0);
            textureWidth = targetWidth;
            textureHeight = targetHeight;
        }
        GLES20.glViewport(0, 0, targetWidth, targetHeight);
        GLES20.glUseProgram(program);
        // Quarter turns times pi / 2; orientation 11 keeps bits 3, which count as two turns,
        // giving pi.
        double angle = NatCamUtilities.ExtractBits(orientation) * Math.PI / 2;
        float cos = (float)Math.cos(angle), sin = (float)Math.sin(angle);
        // Passed in column-major order, so the matrix sends (x, y) to (x cos - y sin, x sin + y
        // cos).
        GLES20.glUniformMatrix2fv(GLES20.glGetUniformLocation(program, "rotation"), 1, false, new float[] { cos, sin, -sin, cos }, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "camera"), 0);
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        // position(0) rewinds the shared buffer, so GL reads from its first float.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD.position(0));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        // Restores the default framebuffer, so later drawing goes to the screen and not to the
        // render texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The new id may differ from the old one, so callers must read getCameraTexture again.
     */
    public void flushCameraTexture () {
        GLES20.glDeleteTextures(1, new int[] { cameraTexture }, 0);
        cameraTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * After this, the ids held are deleted and the renderer must not be used.
     */
    public void release () {
        GLES20.glDeleteTextures(2, new int[] { cameraTexture, renderTexture }, 0);
        GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
        GLES20.glDeleteProgram(program);
    }

    /**
     * Linear filtering with clamp-to-edge wrapping, which is the only wrapping external textures
     * allow.
     */
    private static int createTexture (int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    private static int compileShader (int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
