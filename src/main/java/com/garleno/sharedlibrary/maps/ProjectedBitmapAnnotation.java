/*
 * Keeps the latest parameters for one ground-projected bitmap and draws them with GLES20 as an
 * indexed, textured triangle mesh. set() stores a new parameter object and flags the bitmap for
 * upload. glDraw creates the texture when none exists and re-uploads pixels only when flagged. It
 * then projects each vertex's latitude and longitude into a fresh vertex buffer and issues one
 * draw call. glFreeTexture forgets the texture id, so the next glDraw creates and fills a new one;
 * like glDraw, it is meant for the thread that holds the GL context.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A bitmap projected onto the ground as a textured triangle mesh (a video frame or a fire map
 * sector), drawn on the map's GL layer with the program built from the raw shaders.
 */
public class ProjectedBitmapAnnotation {
    /**
     * glDraw reads this once into a local, so a set() from another call during a draw cannot mix
     * two parameter sets within that draw.
     */
    public ProjectedBitmapAnnotationParameters lastSetParameters;
    /**
     * Set when the bitmap's pixels changed, so the texture is uploaded again.
     */
    public boolean bitmapModified = false;
    /**
     * The user's show/hide toggle.
     */
    public boolean draw = true;
    /**
     * Zero means no texture yet; glDraw generates one whenever it finds zero here.
     */
    private int textureId = 0;

    public void set(ProjectedBitmapAnnotationParameters parameters) {
        lastSetParameters = parameters;
        // The flag is set even when only the mesh changed, so every set() costs one full texture
        // upload on the next draw.
        bitmapModified = true;
    }

    public Bitmap getBitmap() {
        // Null both before the first set() and when the parameters carry no bitmap.
        return lastSetParameters == null ? null : lastSetParameters.bmp;
    }

    /**
     * Drops the texture; the next glDraw creates it again.
     */
    public void glFreeTexture() {
        textureId = 0;
        bitmapModified = true;
    }

    public void glDraw(int program, MapCanvasProjection projection, float deltaZ) {
        ProjectedBitmapAnnotationParameters p = lastSetParameters;
        // In any of these cases nothing is drawn and no texture is created either.
        if (!draw || p == null || p.bmp == null || p.numVertices <= 0) {
            return;
        }
        if (textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            // A freshly generated texture holds no pixels, so the upload below is forced.
            bitmapModified = true;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (bitmapModified) {
            // No mipmaps are built, so both filters are linear; the default minification filter
            // uses mipmaps and would leave the texture incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, p.bmp, 0);
            bitmapModified = false;
        }

        // The mean longitude of all vertices, passed with every vertex to the projection; each
        // term is divided before summing, e.g. two vertices at 10 and 12 give 5 + 6 = 11.
        double averageLongitude = 0;
        for (int i = 0; i < p.numVertices; i++) averageLongitude += p.triangleVertexLatLngs[2 * i + 1] / p.numVertices;
        // GLES20 client-side attribute pointers need direct, native-order buffers; each vertex
        // takes two 4-byte floats, so 3 vertices need 24 bytes.
        FloatBuffer xy = ByteBuffer.allocateDirect(p.numVertices * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < p.numVertices; i++) {
            projection.latLngToOpenGlesXY(p.triangleVertexLatLngs[2 * i], p.triangleVertexLatLngs[2 * i + 1], averageLongitude, xy);
        }
        // Rewound so GL reads from the first vertex whatever position the projection calls left.
        xy.position(0);
        FloatBuffer uv = ByteBuffer.allocateDirect(p.numVertices * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Only the first numVertices pairs are copied, so the parameter arrays may be longer than
        // the mesh.
        uv.put(p.triangleVertexUvCoordinates, 0, p.numVertices * 2).position(0);
        // numTriangleShorts counts indices (three per triangle), two bytes each.
        ShortBuffer triangles = ByteBuffer.allocateDirect(p.numTriangleShorts * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        triangles.put(p.triangles, 0, p.numTriangleShorts).position(0);

        GLES20.glUseProgram(program);
        // These attribute and uniform names must match the shader program's declarations.
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, xy);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "deltaZ"), deltaZ);
        // The sampler reads unit 0, the unit made active before the bind above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0);
        // Indices are read as unsigned, so a Java short stored as -1 addresses vertex 65535.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, p.numTriangleShorts, GLES20.GL_UNSIGNED_SHORT, triangles);
        // Both arrays are disabled again so their enabled state does not carry over to later draws
        // on the same context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
