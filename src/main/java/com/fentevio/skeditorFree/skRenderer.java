/*
 * Holds one skin as a Bitmap and a fixed mesh of textured box faces that the constructor builds
 * once. Go loads a file. onDrawFrame turns the queued gestures into mMVP, applies a pending touch
 * through pick and applyTool, uploads the bitmap only when mTextureDirty is set, and draws. Go,
 * onDrawFrame, btnUndo and btnSave's read of the skin are synchronized on the renderer, so the GL
 * thread never draws or edits a skin that another thread is replacing or compressing. Every edit
 * first pushes a full copy of the skin onto mUndo.
 */
package com.fentevio.skeditorFree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the skin as a 3D model with OpenGL ES 2.0 and applies the toolbar's tool to the skin pixel
 * under a touch. skGLSurfaceView writes gesture deltas and touch positions into the public fields;
 * onDrawFrame applies and clears them. The pixel under a touch is found in Java with
 * android.opengl.Matrix, so picking needs no GPU.
 */
public class skRenderer implements GLSurfaceView.Renderer {
    public interface EditedCallback {
        void OnColorEdited(int col);
    }

    public static final float DEFAULT_SCALE = 3.5f;
    public static final float MIN_SCALE = 1.2f;
    public static final float MAX_SCALE = 12f;
    /**
     * Marks mTouchUpX as holding no pending touch; onDrawFrame resets it to this before applying a
     * touch, so each touch is applied once.
     */
    public static final float NO_TOUCH = -1;

    public MainActivity activity;
    public skGLSurfaceView view;
    public EditedCallback paletteSelectorCallback;

    /** The touch handling that skGLSurfaceView reads: 0 rotates, 2 reports the down, 3 to 5 every move. */
    public volatile int userMode = 0;
    /** The toolbar's tool: 0 Rotate, 1 Paint, 2 Sample, 3 Hide (also Erase and Palette), 4 Fill. */
    public volatile int mSkMode = 0;
    /**
     * The ARGB colour written by the tools that change pixels; a pixel already of this colour is
     * left alone and adds no undo entry.
     */
    public volatile int mUserSelectedColor = 0;

    /** The camera's distance from the model: a pinch apart lowers it and the model grows. */
    public volatile float mScale = DEFAULT_SCALE;
    /**
     * The view adds to these between frames, and applyGestures clears them after each frame uses
     * them: twist and rotation in degrees, as Matrix.rotateM takes them, scale and move in camera
     * units, where the model is two units tall.
     */
    public volatile float mScaleDelta, mTwistDelta;
    public volatile float mRotateDeltaX, mRotateDeltaY, mRotateCurrentX, mRotateCurrentY;
    public volatile float mMoveDeltaX, mMoveDeltaY;
    /** The last reported touch: x relative to the view, y a raw screen y. */
    public volatile float mTouchUpX = NO_TOUCH, mTouchUpY = NO_TOUCH;

    /** The 64x64 skin being edited, its file in SkEditor/ and whether the outer layer shows. */
    public Bitmap mSkin;
    public String mFileName;
    public boolean mHat;
    /** The skins before each change, the last one on top. */
    public final ArrayList<int[]> mUndo = new ArrayList<int[]>();
    /**
     * Set by every change to mSkin and by a new surface; the next onDrawFrame uploads the bitmap
     * to mTexture and clears it.
     */
    public boolean mTextureDirty;

    public final float[] mRotation = new float[16];
    public float mPanX, mPanY;
    /**
     * The surface size from onSurfaceChanged, used for the aspect ratio and to map touch points;
     * starting at 1 avoids dividing by zero before the first call.
     */
    public int mWidth = 1, mHeight = 1;
    /**
     * Rebuilt at the start of every frame, and pick inverts the same matrix, so a touch hits what
     * that frame draws.
     */
    public final float[] mMVP = new float[16];

    /**
     * The boxes in skin pixels, the model facing +z with its right side at -x: the low corner x, y,
     * z, width, height, depth, the inner box's texture u, v, the outer box's u, v, and how much
     * larger the outer box is on each side.
     */
    public static final float[][] PARTS = {
            {-4, 8, -4, 8, 8, 8, 0, 0, 32, 0, 0.5f},        // head, hat
            {-4, -4, -2, 8, 12, 4, 16, 16, 16, 32, 0.25f},  // body, jacket
            {-8, -4, -2, 4, 12, 4, 40, 16, 40, 32, 0.25f},  // right arm, sleeve
            {4, -4, -2, 4, 12, 4, 32, 48, 48, 48, 0.25f},   // left arm, sleeve
            {-4, -16, -2, 4, 12, 4, 0, 16, 0, 32, 0.25f},   // right leg, trousers
            {0, -16, -2, 4, 12, 4, 16, 48, 0, 48, 0.25f},   // left leg, trousers
    };

    /** A face: its corner at the texture's top left, its edges along texture u and v, its texture rectangle. */
    public static class Face {
        /**
         * o maps to the texture's top left pixel, and u and v run to the opposite edges, so o +
         * s*u + r*v for s and r in 0..1 covers the face; u and v are perpendicular, which pick's
         * projections rely on.
         */
        public float[] o, u, v;
        /**
         * Left, top, width and height in skin pixels; an outer face keeps the inner box's pixel
         * count, so its slightly larger face stretches the same texels.
         */
        public int tu, tv, tw, th;
    }

    /** The inner boxes' faces, then the outer boxes'. */
    public final ArrayList<Face> mFaces = new ArrayList<Face>();
    /**
     * Six corners a face, five floats a corner, inner faces first, so drawing only the first half
     * shows only the inner layer.
     */
    public final FloatBuffer mVertices;
    public int mProgram, mTexture, mPosHandle, mTexHandle, mMVPHandle, mSkinHandle;

    public static final String VERTEX_SHADER =
            "uniform mat4 uMVP; attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main() { vTex = aTex; gl_Position = uMVP * aPos; }";
    /**
     * Pixels with alpha under one half are discarded and write neither colour nor depth, so clear
     * parts of the outer layer show the inner layer behind them.
     */
    public static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D uSkin; varying vec2 vTex;"
            + "void main() { vec4 c = texture2D(uSkin, vTex); if (c.a < 0.5) discard; gl_FragColor = c; }";

    public skRenderer(MainActivity activity, skGLSurfaceView view) {
        this.activity = activity;
        this.view = view;
        Matrix.setIdentityM(mRotation, 0);
        for (int layer = 0; layer < 2; layer++) {
            // Layer 0 for all six parts, then layer 1: 36 inner faces followed by 36 outer ones,
            // the order that visibleFaces and the vertex buffer depend on.
            for (float[] p : PARTS) addBox(p, layer == 1);
        }
        // two triangles a face, each corner x, y, z, s, t
        mVertices = ByteBuffer.allocateDirect(mFaces.size() * 6 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Each (s, r) pair gives the point o + s*u + r*v and the texture point (tu + s*tw, tv +
        // r*th) / 64; on the inner head's front (tu 8, tw 8), s = 1 gives 16 / 64 = 0.25.
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {0, 1}};
        for (Face f : mFaces) {
            for (float[] c : corners) {
                for (int i = 0; i < 3; i++) mVertices.put(f.o[i] + c[0] * f.u[i] + c[1] * f.v[i]);
                mVertices.put((f.tu + c[0] * f.tw) / 64f);
                mVertices.put((f.tv + c[1] * f.th) / 64f);
            }
        }
    }

    public final void addBox(float[] p, boolean outer) {
        // The outer box grows by e on every side, while w, h and d below stay the inner sizes, so
        // both layers use texture rectangles of the same size.
        float e = outer ? p[10] : 0;
        float x0 = p[0] - e, y0 = p[1] - e, z0 = p[2] - e;
        float x1 = p[0] + p[3] + e, y1 = p[1] + p[4] + e, z1 = p[2] + p[5] + e;
        int w = (int) p[3], h = (int) p[4], d = (int) p[5];
        int u = (int) p[outer ? 8 : 6], v = (int) p[outer ? 9 : 7];
        // With the inner head (u 0, v 0, d 8, w 8), front is at 8,8, back 24,8, right 0,8, left
        // 16,8, top 8,0 and bottom 16,0, each origin at its rectangle's top left.
        addFace(new float[]{x0, y1, z1}, new float[]{x1 - x0, 0, 0}, new float[]{0, y0 - y1, 0}, u + d, v + d, w, h);         // front
        addFace(new float[]{x1, y1, z0}, new float[]{x0 - x1, 0, 0}, new float[]{0, y0 - y1, 0}, u + 2 * d + w, v + d, w, h); // back
        addFace(new float[]{x0, y1, z0}, new float[]{0, 0, z1 - z0}, new float[]{0, y0 - y1, 0}, u, v + d, d, h);             // right
        addFace(new float[]{x1, y1, z1}, new float[]{0, 0, z0 - z1}, new float[]{0, y0 - y1, 0}, u + d + w, v + d, d, h);     // left
        addFace(new float[]{x0, y1, z0}, new float[]{x1 - x0, 0, 0}, new float[]{0, 0, z1 - z0}, u + d, v, w, d);             // top
        addFace(new float[]{x0, y0, z0}, new float[]{x1 - x0, 0, 0}, new float[]{0, 0, z1 - z0}, u + d + w, v, w, d);         // bottom
    }

    public final void addFace(float[] o, float[] u, float[] v, int tu, int tv, int tw, int th) {
        Face f = new Face();
        f.o = o;
        f.u = u;
        f.v = v;
        f.tu = tu;
        f.tv = tv;
        f.tw = tw;
        f.th = th;
        mFaces.add(f);
    }

    /**
     * Loads SkEditor/file into a mutable 64x64 skin (a smaller one goes to the top left), shows the
     * outer layer when hat is true, and resets the view and the undo history.
     */
    public synchronized void Go(String file, boolean hat) {
        // A missing or undecodable file leaves src null and the skin fully transparent; a 64x32
        // image fills only the top half.
        Bitmap src = BitmapFactory.decodeFile(activity.appPubDir + file);
        mSkin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        if (src != null) {
            int w = Math.min(64, src.getWidth()), h = Math.min(64, src.getHeight());
            int[] pixels = new int[w * h];
            src.getPixels(pixels, 0, w, 0, 0, w, h);
            mSkin.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        mFileName = file;
        mHat = hat;
        // Entries from the previous file would put back a different skin, so the history starts
        // empty.
        mUndo.clear();
        Matrix.setIdentityM(mRotation, 0);
        mScale = DEFAULT_SCALE;
        mPanX = mPanY = 0;
        clearDeltas();
        mTouchUpX = NO_TOUCH;
        mTextureDirty = true;
        view.requestRender();
    }

    public final void clearDeltas() {
        mScaleDelta = mTwistDelta = mRotateDeltaX = mRotateDeltaY = mMoveDeltaX = mMoveDeltaY = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mPosHandle = GLES20.glGetAttribLocation(mProgram, "aPos");
        mTexHandle = GLES20.glGetAttribLocation(mProgram, "aTex");
        mMVPHandle = GLES20.glGetUniformLocation(mProgram, "uMVP");
        mSkinHandle = GLES20.glGetUniformLocation(mProgram, "uSkin");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // NEAREST keeps skin pixels as sharp squares; GL ES's default minification filter uses
        // mipmaps, which this texture never gets, so that default would leave the texture
        // incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glClearColor(0.33f, 0.33f, 0.33f, 1f);
        // A new surface means a new, empty texture, so the current skin must be uploaded again on
        // the next frame.
        mTextureDirty = true;
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        applyGestures();
        // The touch is handled on the GL thread after applyGestures, so pick uses the mMVP this
        // frame draws with; subtracting the view's top on screen makes y view-relative.
        if (mTouchUpX != NO_TOUCH) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float x = mTouchUpX, y = mTouchUpY - location[1];
            mTouchUpX = NO_TOUCH;
            if (mSkin != null) applyTool(x, y);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (mSkin == null) return;
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        if (mTextureDirty) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mSkin, 0);
            mTextureDirty = false;
        }
        GLES20.glUniform1i(mSkinHandle, 0);
        GLES20.glUniformMatrix4fv(mMVPHandle, 1, false, mMVP, 0);
        // Both attributes read the one interleaved buffer with a stride of 20 bytes, positions
        // from float 0 and texture points from float 3.
        mVertices.position(0);
        GLES20.glVertexAttribPointer(mPosHandle, 3, GLES20.GL_FLOAT, false, 20, mVertices);
        GLES20.glEnableVertexAttribArray(mPosHandle);
        mVertices.position(3);
        GLES20.glVertexAttribPointer(mTexHandle, 2, GLES20.GL_FLOAT, false, 20, mVertices);
        GLES20.glEnableVertexAttribArray(mTexHandle);
        // 216 vertices without the outer layer, 432 with it.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, visibleFaces() * 6);
    }

    public final int visibleFaces() {
        return mHat ? mFaces.size() : mFaces.size() / 2;
    }

    /** Applies and clears the view's deltas, then works out the model-view-projection. */
    public final void applyGestures() {
        float[] delta = new float[16];
        float[] rotation = new float[16];
        Matrix.setIdentityM(delta, 0);
        // about the view's axes: twist about z, a vertical drag about x, a horizontal drag about y
        Matrix.rotateM(delta, 0, mTwistDelta, 0, 0, 1);
        Matrix.rotateM(delta, 0, mRotateDeltaY, 1, 0, 0);
        Matrix.rotateM(delta, 0, mRotateDeltaX, 0, 1, 0);
        // The delta goes on the left of the old rotation, so each new turn is taken about the
        // screen's axes, whatever the model's current orientation.
        Matrix.multiplyMM(rotation, 0, delta, 0, mRotation, 0);
        System.arraycopy(rotation, 0, mRotation, 0, 16);
        // Clamped to 1.2..12: at 3.5, a delta of -3 gives 0.5, which becomes 1.2.
        mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale + mScaleDelta));
        mPanX += mMoveDeltaX;
        mPanY += mMoveDeltaY;
        clearDeltas();

        float[] projection = new float[16];
        float[] modelView = new float[16];
        float[] camera = new float[16];
        // A 45 degree vertical field of view, the surface's aspect, and depth from 0.5 to 20
        // units; the camera sits mScale units back from the model and is offset by the pan.
        Matrix.perspectiveM(projection, 0, 45, (float) mWidth / mHeight, 0.5f, 20f);
        Matrix.setIdentityM(camera, 0);
        Matrix.translateM(camera, 0, mPanX, mPanY, -mScale);
        Matrix.multiplyMM(modelView, 0, camera, 0, mRotation, 0);
        // 16 skin pixels to a unit: the model is two units tall
        Matrix.scaleM(modelView, 0, 1 / 16f, 1 / 16f, 1 / 16f);
        Matrix.multiplyMM(mMVP, 0, projection, 0, modelView, 0);
    }

    /**
     * The skin pixel under the view point (x, y) as {face, x, y}, or null: the ray through the point
     * against the shown faces, the nearest whose pixel is not transparent.
     */
    public final int[] pick(float x, float y) {
        float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, mMVP, 0);
        // x from 0 to mWidth becomes -1 to 1, and y is flipped because screen y grows downward; on
        // a surface 1080 wide, x 270 gives -0.5.
        float ndcX = 2 * x / mWidth - 1, ndcY = 1 - 2 * y / mHeight;
        // Unprojecting depth -1 and 1 gives the ray's ends on the near and far planes in skin
        // pixels, since the inverse undoes the 1/16 scale; t measures along that segment.
        float[] near = unproject(inverse, ndcX, ndcY, -1), far = unproject(inverse, ndcX, ndcY, 1);
        float[] dir = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float nearest = Float.MAX_VALUE;
        int[] hit = null;
        for (int i = 0; i < visibleFaces(); i++) {
            Face f = mFaces.get(i);
            // The face normal is u x v; a ray parallel to the face, with along 0, cannot hit it.
            float[] n = {f.u[1] * f.v[2] - f.u[2] * f.v[1], f.u[2] * f.v[0] - f.u[0] * f.v[2], f.u[0] * f.v[1] - f.u[1] * f.v[0]};
            float along = dot(dir, n);
            if (along == 0) continue;
            float t = (dot(f.o, n) - dot(near, n)) / along;
            // Both sides of every face are tested, so among the hits in front of the near plane
            // the smallest t wins.
            if (t < 0 || t >= nearest) continue;
            float[] q = {near[0] + t * dir[0] - f.o[0], near[1] + t * dir[1] - f.o[1], near[2] + t * dir[2] - f.o[2]};
            // Position on the face as fractions of u and v; s = 0.5 on the inner head's front (tu
            // 8, tw 8) gives px 12.
            float s = dot(q, f.u) / dot(f.u, f.u), r = dot(q, f.v) / dot(f.v, f.v);
            if (s < 0 || s >= 1 || r < 0 || r >= 1) continue;
            int px = f.tu + (int) (s * f.tw), py = f.tv + (int) (r * f.th);
            // A fully transparent pixel lets the ray pass, so a clear outer pixel reaches the
            // inner face beneath it.
            if (Color.alpha(mSkin.getPixel(px, py)) == 0) continue;
            nearest = t;
            hit = new int[]{i, px, py};
        }
        return hit;
    }

    public static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] p = new float[4];
        Matrix.multiplyMV(p, 0, inverse, 0, new float[]{x, y, z, 1}, 0);
        return new float[]{p[0] / p[3], p[1] / p[3], p[2] / p[3]};
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Applies the tool in mSkMode to the skin pixel under the view point (x, y). */
    public final void applyTool(float x, float y) {
        if (mSkMode == 0) return;
        int[] hit = pick(x, y);
        if (hit == null) return;
        int old = mSkin.getPixel(hit[1], hit[2]);
        // Sample only reports the colour under the touch, changing nothing and adding no undo
        // entry.
        if (mSkMode == 2) {
            if (paletteSelectorCallback != null) paletteSelectorCallback.OnColorEdited(old);
            return;
        }
        int color = mUserSelectedColor;
        if (old == color) return;
        int[] before = new int[64 * 64];
        // A full 64x64 copy of 4096 ints, so btnUndo can put back a whole fill at once.
        mSkin.getPixels(before, 0, 64, 0, 0, 64, 64);
        mUndo.add(before);
        if (mSkMode == 4) {
            fill(mFaces.get(hit[0]), hit[1], hit[2], old, color);
        } else {
            // Every other mode, 1 and 3 included, sets just the one pixel.
            mSkin.setPixel(hit[1], hit[2], color);
        }
        mTextureDirty = true;
    }

    /** Gives color to the pixels of colour old that join (x, y) within the face's texture rectangle. */
    public final void fill(Face f, int x, int y, int old, int color) {
        ArrayList<int[]> todo = new ArrayList<int[]>();
        todo.add(new int[]{x, y});
        while (!todo.isEmpty()) {
            // A stack of points taken from the end, so the fill runs depth-first without
            // recursion.
            int[] p = todo.remove(todo.size() - 1);
            // Bounded by the face's rectangle, so the fill never spills into the texels of a
            // neighbouring face.
            if (p[0] < f.tu || p[0] >= f.tu + f.tw || p[1] < f.tv || p[1] >= f.tv + f.th) continue;
            // Filled pixels no longer equal old, which ends the loop; this needs old != color,
            // which applyTool checks before calling.
            if (mSkin.getPixel(p[0], p[1]) != old) continue;
            mSkin.setPixel(p[0], p[1], color);
            todo.add(new int[]{p[0] + 1, p[1]});
            todo.add(new int[]{p[0] - 1, p[1]});
            todo.add(new int[]{p[0], p[1] + 1});
            todo.add(new int[]{p[0], p[1] - 1});
        }
    }

    /** Restores the skin before the last change; nothing to undo does nothing. */
    public synchronized void btnUndo() {
        if (mUndo.isEmpty()) return;
        // The snapshot is removed, so repeated undos step further back until the history is empty.
        mSkin.setPixels(mUndo.remove(mUndo.size() - 1), 0, 64, 0, 0, 64, 64);
        mTextureDirty = true;
        view.requestRender();
    }

    /**
     * Writes the skin back to SkEditor/ and has the media scanner scan it. A failed write, or a PNG
     * larger than MaxPngSize, opens the export advice. Nothing happens before a file is loaded.
     */
    public void btnSave() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        String path;
        // Only the compression holds the lock, so drawing is not held up while the file is
        // written.
        synchronized (this) {
            if (mFileName == null) return;
            path = activity.appPubDir + mFileName;
            mSkin.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        boolean written = false;
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(png.toByteArray());
            out.close();
            written = true;
            activity.rcf.ScanNow(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The advice also opens after a good write whose PNG exceeds MaxPngSize; runOnUiThread
        // runs it on the UI thread whichever thread called btnSave.
        if (!written || png.size() > activity.MaxPngSize) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.AskUserForExportAdvice();
                }
            });
        }
    }

    /** Saves, then shows the pick list again, from which the user switches or makes characters. */
    public void btnNew() {
        // btnSave returns early when no file is loaded, and the pick list still opens.
        btnSave();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.showPickFileDialog();
            }
        });
    }
}
