/*
 * Shows compass calibration progress as an OpenGL ES 3.0 scene: a small drone model turned by the
 * vehicle's live yaw, pitch and roll, inside a sphere of 80 triangles built from a once-subdivided
 * icosahedron. While a calibration is running, a sphere triangle stays drawn only while some
 * compass being calibrated still lacks that section. The FrameLayout owns a GLSurfaceView subclass
 * that builds the vertex buffers in its constructor, plus a renderer that loads shader sources
 * from raw resources, links two programs when the surface is created and redraws every frame.
 * Touches pass from the surface to a single-finger pointer handler, which sets a desired screen
 * velocity in this class's fields. Each frame the renderer eases the real velocity toward that
 * target under an acceleration limit, or coasts it to rest after release, and turns the movement
 * into a rotation of a camera orbiting the origin.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry3d.Quaternion;
import com.garleno.sharedlibrary.geometry3d.Vec3;
import com.garleno.sharedlibrary.hud.CameraProjection;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CompassCalibrationProgressView extends FrameLayout {
    /**
     * Android defines 160 dp as one inch, so this is the display's pixel count per inch, for
     * example 320 on a density-2.0 screen; the renderer multiplies it to express its acceleration
     * limits in inches per second squared whatever the density.
     */
    private static final double PIXELS_PER_INCH = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 160, StaticApp.getContext().getResources().getDisplayMetrics());

    private GlCalibrationProgressView calibrationProgressView;
    /**
     * Carries the tangents of the half fields of view, written when the GL child is measured, and
     * the camera orientation, accumulated by the renderer from drags; the renderer reads both into
     * shader uniforms every frame.
     */
    private CameraProjection cameraProjection = new CameraProjection();

    /**
     * Current drag velocity of the view in screen pixels per second, with y growing downward; the
     * renderer integrates it into position each frame and the pointer handler copies it as the
     * starting target when a finger lands.
     */
    private float centerVX = 0.0f;
    private float centerVY = 0.0f;
    /**
     * Target velocity estimated by the pointer handler from finger movement; the renderer zeroes
     * it once the finger has sent no move event for 50 ms, and eases the current velocity toward
     * it.
     */
    private float desiredCenterVX = 0.0f;
    private float desiredCenterVY = 0.0f;

    private CustomPointerHandler pointerHandler = new CustomPointerHandler();

    /**
     * Each constructor defers to initialize, so the GL child and its projection setup exist
     * whether the view is created in code or inflated from a layout.
     */
    public CompassCalibrationProgressView(Context context) {
        super(context);
        initialize(context);
    }

    public CompassCalibrationProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CompassCalibrationProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public CompassCalibrationProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Sets the starting camera values and adds the GL surface as the only child; the anonymous
     * subclass overrides measuring so the field of view follows the space the layout gives.
     */
    private void initialize(Context context) {
        // WRAP_CONTENT here only asks the parent for a spec; the child's onMeasure below takes the
        // full spec size in either case.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The renderer overwrites these with its own orbit position at distance 4 whenever a drag
        // rotates the camera.
        cameraProjection.cameraX = 0.0; cameraProjection.cameraY = -8.0; cameraProjection.cameraZ = 0.0;
        calibrationProgressView = new GlCalibrationProgressView(
                context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width and height modes are read but the size is taken as given, so an
                // UNSPECIFIED spec with size 0 gives a zero-sized surface.
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                // Half of the vertical field of view is 20 degrees
                cameraProjection.frustrumZ = Math.tan(0.3490658503988659);
                // Keeps the horizontal tangent in the view's aspect ratio: for 800 x 600 pixels,
                // tan(20°) ≈ 0.364 and frustrumX ≈ 0.364 * 800 / 600 ≈ 0.485, so the wider side
                // sees more of the scene without stretching.
                cameraProjection.frustrumX = (widthSize * cameraProjection.frustrumZ) / heightSize;
                setMeasuredDimension(widthSize, heightSize);
            }
        };
        calibrationProgressView.setLayoutParams(layoutParams);
        addView(calibrationProgressView);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Puts the pivot at the bottom-right corner, so scaling or rotating this view through its
        // transform properties keeps that corner in place.
        this.setPivotX(right - left);
        this.setPivotY(bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizing is left entirely to FrameLayout, which in turn measures the GL child through the
        // override above; the spec values read below do not change the result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the GL child's visibility changes; this layout keeps its own visibility, so hiding
        // it hides the surface while the container stays in the hierarchy.
        calibrationProgressView.setVisibility(visibility);
    }

    /**
     * Owns the interleaved vertex buffers for the sphere and drone, the small matrix and vector
     * buffers passed to the shaders, and the renderer that uses them; touches on the surface go to
     * the outer pointer handler.
     */
    private class GlCalibrationProgressView extends GLSurfaceView {
        /**
         * Runs on the GLSurfaceView render thread: shader sources are read at construction,
         * programs are compiled in onSurfaceCreated, and onDrawFrame integrates drag motion and
         * draws the drone and then the sphere.
         */
        private class GlAnnotationsViewRenderer implements Renderer {
            /**
             * Source text for the two shader programs, read from raw resources; a field stays null
             * if its read fails or returns no bytes.
             */
            String droneVertexShaderCode = null;
            String droneFragmentShaderCode = null;
            String geodesicVertexShaderCode = null;
            String geodesicFragmentShaderCode = null;

            /**
             * Program handles created in onSurfaceCreated and selected with glUseProgram each
             * frame.
             */
            private int droneShaderProgram;
            private int sphereShaderProgram;

            /**
             * Rebuilt from scratch each frame from yaw, pitch and roll; updateQuaternion is
             * scratch space reused for the camera's drag increment and then for the pitch and roll
             * steps, so the camera update must finish before the drone orientation is built.
             */
            private Quaternion droneOrientationQuaternion = new Quaternion();
            private Quaternion updateQuaternion = new Quaternion();

            /**
             * Camera location in world space, always cameraDistance from the origin along the
             * rotated -y axis; copied into cameraPositionBuffer for the shaders every frame.
             */
            private Vec3 cameraPosition = new Vec3();
            private final float cameraDistance = 4.0f;
            /**
             * Time of the last motion integration in milliseconds; starting at 0 makes the first
             * frame's dt huge, which then only records the time unless a finger is already tracked
             * or the view is still moving.
             */
            private long lastMotionUpdate = 0;
            /**
             * Accumulated drag position in screen pixels; only the change between frames matters,
             * as it becomes the camera rotation.
             */
            private float centerX = 0.0f;
            private float centerY = 0.0f;

            RectF uvSurface = new RectF();
            RectF cropBox = new RectF();

            /**
             * Reads all four shader sources into one reused buffer before any GL context exists,
             * since compiling must wait for onSurfaceCreated on the render thread.
             */
            private GlAnnotationsViewRenderer() {
                // Read the shader code
                byte[] glShaderBytes = new byte[10000];
                InputStream inputStream = getContext().getResources().openRawResource(
                        R.raw.compass_calibration_drone_vertex_shader);
                try {
                    // Each source comes from a single read into the 10000-byte buffer, so only the
                    // bytes that read returns are kept.
                    int numBytesRead = inputStream.read(glShaderBytes);
                    // Only numBytesRead bytes are decoded, so reusing the same buffer for later
                    // files cannot leak old bytes; an empty resource returns -1 from read, the
                    // String constructor throws, and the field stays null.
                    droneVertexShaderCode = new String(glShaderBytes, 0, numBytesRead, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception ex) {
                }

                inputStream = getContext().getResources().openRawResource(
                        R.raw.compass_calibration_drone_fragment_shader);
                try {
                    int numBytesRead = inputStream.read(glShaderBytes);
                    droneFragmentShaderCode = new String(glShaderBytes, 0, numBytesRead, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception ex) {
                }

                inputStream = getContext().getResources().openRawResource(
                        R.raw.compass_calibration_geodesic_vertex_shader);
                try {
                    int numBytesRead = inputStream.read(glShaderBytes);
                    geodesicVertexShaderCode = new String(glShaderBytes, 0, numBytesRead, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception ex) {
                }

                inputStream = getContext().getResources().openRawResource(
                        R.raw.compass_calibration_geodesic_fragment_shader);
                try {
                    int numBytesRead = inputStream.read(glShaderBytes);
                    geodesicFragmentShaderCode = new String(glShaderBytes, 0, numBytesRead, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception ex) {
                }

                // Starts the camera on the -y axis at distance 4, matching the position the drag
                // code rebuilds before rotating.
                cameraPosition.x = 0.0; cameraPosition.y = -cameraDistance; cameraPosition.z = 0.0;
            }

            /**
             * Called on the render thread once a GL context exists, and again if the context is
             * recreated, so both programs are compiled and linked here rather than in the
             * constructor.
             */
            @Override
            public void onSurfaceCreated(GL10 unused, EGLConfig config) {
                int vertexShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER);
                GLES30.glShaderSource(vertexShader, droneVertexShaderCode);
                int fragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER);
                GLES30.glShaderSource(fragmentShader, droneFragmentShaderCode);
                GLES30.glCompileShader(vertexShader);
                // Compile and link logs are only written to the debug log; failure does not stop
                // setup, and the program handle is used as is.
                Log.d("Compiling Vert Shader ", GLES30.glGetShaderInfoLog(vertexShader));
                GLES30.glCompileShader(fragmentShader);
                Log.d("Compiling Frag Shader ", GLES30.glGetShaderInfoLog(fragmentShader));
                droneShaderProgram = GLES30.glCreateProgram();
                GLES30.glAttachShader(droneShaderProgram, vertexShader);
                GLES30.glAttachShader(droneShaderProgram, fragmentShader);
                GLES30.glLinkProgram(droneShaderProgram);
                Log.d("Compiling Program ", GLES30.glGetProgramInfoLog(droneShaderProgram));

                // The shader handle variables are reused for the sphere pair; the drone shaders
                // stay attached to their already linked program.
                vertexShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER);
                GLES30.glShaderSource(vertexShader, geodesicVertexShaderCode);
                fragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER);
                GLES30.glShaderSource(fragmentShader, geodesicFragmentShaderCode);
                GLES30.glCompileShader(vertexShader);
                Log.d("Compiling Vert Shader ", GLES30.glGetShaderInfoLog(vertexShader));
                GLES30.glCompileShader(fragmentShader);
                Log.d("Compiling Frag Shader ", GLES30.glGetShaderInfoLog(fragmentShader));
                sphereShaderProgram = GLES30.glCreateProgram();
                GLES30.glAttachShader(sphereShaderProgram, vertexShader);
                GLES30.glAttachShader(sphereShaderProgram, fragmentShader);
                GLES30.glLinkProgram(sphereShaderProgram);
                Log.d("Compiling Program ", GLES30.glGetProgramInfoLog(sphereShaderProgram));

                // Drone and sphere share one depth buffer cleared each frame, so with GL_LESS
                // nearer fragments win regardless of which object is drawn first.
                GLES30.glEnable(GLES30.GL_DEPTH_TEST);
                GLES30.glDepthFunc(GL10.GL_LESS);
            }

            @Override
            public void onSurfaceChanged(GL10 unused, int width, int height) {
                // Maps GL's normalized device coordinates onto the whole surface each time its
                // size changes.
                GLES30.glViewport(0, 0, width, height);
            }

            /**
             * Each frame first advances the drag motion and camera, then builds the drone rotation
             * from live attitude, and finally draws 12 drone triangles and up to 80 sphere
             * triangles, filtered by calibration progress.
             */
            @Override
            public void onDrawFrame(GL10 unused) {
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
                long currentTime = System.currentTimeMillis();
                float oldCenterX = centerX;
                float oldCenterY = centerY;
                // Elapsed time since the last integration; two frames within the same millisecond
                // give 0 and skip integration without updating lastMotionUpdate.
                float dtSeconds = (currentTime - lastMotionUpdate) / 1000.0f;
                if (dtSeconds > 0) {
                    // While a finger is tracked, the velocity chases the finger's estimated
                    // velocity; otherwise any remaining velocity decays in the coasting branch.
                    if (pointerHandler.numTrackedFingers > 0) {
                        // A finger held still sends no move events, so once a whole 50 ms
                        // estimation window passes without one, it asks for no motion.
                        if (currentTime - pointerHandler.lastMoveTime > 50) {
                            desiredCenterVX = 0.0f;
                            desiredCenterVY = 0.0f;
                        }
                        double dVx = desiredCenterVX - centerVX;
                        double dVy = desiredCenterVY - centerVY;
                        double desiredDv = Math.sqrt(dVx*dVx + dVy*dVy);
                        // Despite the name this is the acceleration, in pixels per second squared,
                        // needed to reach the target in one frame; a zero difference gives 0 and
                        // takes the direct branch, avoiding a divide by zero below.
                        double dtAtAcceleration = desiredDv / dtSeconds;
                        // Dividing by pixels per inch compares the needed acceleration in inches
                        // per second squared, so the limit feels the same on any screen density.
                        if (dtAtAcceleration / PIXELS_PER_INCH < 30.0) {
                            centerVX = desiredCenterVX;
                            centerVY = desiredCenterVY;
                        }
                        else {
                            // Acceleration limit of 30 inches/second squared
                            final double acceleration = PIXELS_PER_INCH * 30;
                            // Example at 320 pixels per inch: the limit is 9600 px/s², so a 16 ms
                            // frame changes velocity by at most 153.6 px/s along the direction of
                            // (dVx, dVy), however far the target is.
                            double dv = acceleration * dtSeconds;
                            centerVX = (float) (dVx * dv / desiredDv) + centerVX;
                            centerVY = (float) (dVy * dv / desiredDv) + centerVY;
                        }
                        // Position advances with the velocity just chosen for this frame.
                        centerX += centerVX * dtSeconds;
                        centerY += centerVY * dtSeconds;
                    }
                    else if (centerVX != 0.0f || centerVY != 0.0f) {
                        // Coast to a stop with a deceleration of 10 inches/second squared
                        float dtSeconds2 = dtSeconds;
                        // At 320 pixels per inch this is 3200 px/s²; a tracked finger never
                        // reaches this branch, so release hands over whatever velocity the finger
                        // left.
                        float deceleration = (float) PIXELS_PER_INCH * 10;
                        float v = (float) Math.sqrt(centerVX * centerVX + centerVY * centerVY);
                        float dtAtDeceleration = v / deceleration;
                        // If the view would stop within this frame, integration is cut short at
                        // the stopping time so it does not reverse direction.
                        if (dtAtDeceleration <= dtSeconds) {
                            dtSeconds = dtAtDeceleration;
                        }
                        // Distance under constant deceleration: with v = 1000 px/s and dt = 0.016
                        // s, dX = 16 - 0.41 ≈ 15.59 px and v drops to 948.8 px/s; with v = 40 px/s
                        // the stop comes at 0.0125 s, dX = 0.25 px and speed becomes 0.
                        float dX = (v * dtSeconds) - (0.5f * deceleration * dtSeconds * dtSeconds);
                        float vNew = 0.0f;
                        // Compares against the unclipped frame time, so vNew stays 0 exactly when
                        // the stop happens inside this frame.
                        if (dtAtDeceleration > dtSeconds2) {
                            vNew = v - (deceleration * dtSeconds);
                        }
                        // Unit direction of travel; v is nonzero here because the branch requires
                        // a nonzero component.
                        float uX = (centerVX / v);
                        float uY = (centerVY / v);
                        centerX += dX * uX;
                        centerY += dX * uY;
                        centerVX = vNew * uX;
                        centerVY = vNew * uY;
                    }
                    // Recorded in both branches, and also when nothing moves, so the next frame's
                    // dt covers only that frame.
                    lastMotionUpdate = currentTime;
                }

                float dCenterX = centerX - oldCenterX;
                // Screen y grows downward, so the sign is flipped to make an upward drag positive.
                float dCenterY = -(centerY - oldCenterY);
                if (dCenterX != 0.0f || dCenterY != 0.0f) {
                    double arcLength = Math.sqrt(dCenterX * dCenterX + dCenterY * dCenterY);
                    // Every 400 pixels of movement turns the camera by one radian, so 200 px is
                    // about 29 degrees.
                    double dTheta = arcLength / 400.0;
                    // The axis (dCenterY, 0, -dCenterX) is perpendicular to the drag vector
                    // (dCenterX, 0, dCenterY), whose dot product with it is zero, so the scene
                    // turns as if pushed along the drag.
                    updateQuaternion.initialize(dCenterY, 0.0, -dCenterX, dTheta);
                    // The increment is accumulated into the camera orientation, so successive
                    // drags compound rather than replace one another.
                    cameraProjection.cameraCenterOrientationFromNorth.updateWithRotationBeforeBy(updateQuaternion);
                    // Set camera position to match center
                    cameraPosition.x = 0.0;
                    cameraPosition.y = -cameraDistance;
                    cameraPosition.z = 0.0;
                    // Rotating the fixed start point by the accumulated orientation keeps the
                    // camera on an orbit around the origin, where both the drone and the sphere
                    // are centered.
                    cameraProjection.cameraCenterOrientationFromNorth.rotate(cameraPosition);
                    // Mirrors the orbit position into the shared projection object; the shaders
                    // receive it through cameraPositionBuffer instead.
                    cameraProjection.cameraX = cameraPosition.x;
                    cameraProjection.cameraY = cameraPosition.y;
                    cameraProjection.cameraZ = cameraPosition.z;
                }
                // Refilled every frame, even without motion, since the buffer is what the uniform
                // upload reads.
                cameraProjection.cameraCenterOrientationFromNorth.toRotationMatrix3x3(cameraRotationMatrix);
                cameraPositionBuffer.put(0, (float) cameraPosition.x);
                cameraPositionBuffer.put(1, (float) cameraPosition.y);
                cameraPositionBuffer.put(2, (float) cameraPosition.z);

                // The attitude and calibration fields come from the application-wide drone object
                // and are read on the render thread each frame.
                MavlinkDrone drone = IgnisPixhawkApplication.getInstance().mavlinkDrone;
                // Yaw turns about z, then pitch about x and roll about y are composed after it;
                // degrees become radians, and pitch and roll are negated before use.
                droneOrientationQuaternion.initialize(0.0, 0.0, 1.0, drone.getYaw() * Math.PI / 180.0);
                updateQuaternion.initialize(1.0, 0.0, 0.0, -drone.getPitch() * Math.PI / 180.0);
                droneOrientationQuaternion.updateWithRotationAfterwardBy(updateQuaternion);
                updateQuaternion.initialize(0.0, 1.0, 0.0, -drone.getRoll() * Math.PI / 180.0);
                droneOrientationQuaternion.updateWithRotationAfterwardBy(updateQuaternion);
                // Drone-only rotation, sent as objectRotation; the sphere gets no object rotation
                // and stays fixed in world space.
                droneOrientationQuaternion.toRotationMatrix3x3(droneRotationMatrix);

                // Set after this frame's glClear, so the gray (0x30 of 0xFF per channel) applies
                // from the next frame's clear onward.
                GLES30.glClearColor(0x30 / 255.0f, 0x30 / 255.0f, 0x30 / 255.0f, 1.0f);

                // Render drone
                GLES30.glUseProgram(droneShaderProgram);
                // Uniform locations are looked up by name every frame, so each program must
                // declare these names; a name missing from a program gives location -1, which GL
                // ignores.
                GLES30.glUniform3fv(GLES30.glGetUniformLocation(droneShaderProgram, "cameraPosition"), 1, cameraPositionBuffer);
                checkForGlErrors("glUniform3fv(cameraPositionHandle, 1, cameraPositionBuffer)");
                GLES30.glUniform1f(GLES30.glGetUniformLocation(droneShaderProgram, "tanHalfHFov"), (float) cameraProjection.frustrumX);
                checkForGlErrors("glUniform1f(tanHalfHFovHandle, (float)cameraProjection.frustrumX)");
                GLES30.glUniform1f(GLES30.glGetUniformLocation(droneShaderProgram, "tanHalfVFov"), (float) cameraProjection.frustrumZ);
                checkForGlErrors("glUniform1f(tanHalfVFovHandle, (float)cameraProjection.frustrumZ)");


                GLES30.glUniformMatrix3fv(GLES30.glGetUniformLocation(droneShaderProgram, "cameraRotation"), 1, false, cameraRotationMatrix);
                checkForGlErrors("glUniformMatrix3fv(rotationMatrixHandle, 1, false, cameraRotationMatrix)");
                GLES30.glUniformMatrix3fv(GLES30.glGetUniformLocation(droneShaderProgram, "objectRotation"), 1, false, droneRotationMatrix);
                checkForGlErrors("glUniformMatrix3fv(rotationMatrixHandle, 1, false, droneRotationMatrix)");

                // Both attributes read the same interleaved buffer with a 24-byte stride (6
                // floats: position, then normal).
                int vertexWorldPositionHandle = GLES30.glGetAttribLocation(droneShaderProgram, "vertexWorldPosition");
                checkForGlErrors("glGetAttribLocation(shaderProgram, \"vertexWorldPosition\")");
                droneTriangleVertices.position(0);
                GLES30.glVertexAttribPointer(vertexWorldPositionHandle, 3, GLES30.GL_FLOAT, false, 6 * 4, droneTriangleVertices);
                checkForGlErrors("glVertexAttribPointer(vertexWorldPositionHandle, 3, GLES30.GL_FLOAT, false, 6*4, droneTriangleVertices)");
                GLES30.glEnableVertexAttribArray(vertexWorldPositionHandle);
                checkForGlErrors("glEnableVertexAttribArray(vertexWorldPositionHandle)");
                int vertexSurfaceNormalHandle = GLES30.glGetAttribLocation(droneShaderProgram, "vertexNormal");
                checkForGlErrors("glGetAttribLocation(shaderProgram, \"vertexNormal\")");
                // Moving the buffer position to float 3 makes the normal attribute start after the
                // first position; the pointer captures this offset when the call is made.
                droneTriangleVertices.position(3);
                GLES30.glVertexAttribPointer(vertexSurfaceNormalHandle, 3, GLES30.GL_FLOAT, false, 6 * 4, droneTriangleVertices);
                checkForGlErrors("glVertexAttribPointer(vertexNormalHandle, 3, GLES30.GL_FLOAT, false, 6*4, droneTriangleVertices)");
                GLES30.glEnableVertexAttribArray(vertexSurfaceNormalHandle);
                checkForGlErrors("glEnableVertexAttribArray(vertexNormalHandle)");
                // Draws 36 vertices, that is 12 triangles of 3 vertices each, matching the drone
                // buffer.
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 36);
                checkForGlErrors("glDrawArrays");

                // Render sphere
                GLES30.glUseProgram(sphereShaderProgram);
                // Same camera and projection uniforms as the drone, but no object rotation, so the
                // progress sphere does not turn with the vehicle.
                GLES30.glUniform3fv(GLES30.glGetUniformLocation(sphereShaderProgram, "cameraPosition"), 1, cameraPositionBuffer);
                checkForGlErrors("glUniform3fv(cameraPositionHandle, 1, cameraPositionBuffer)");
                GLES30.glUniform1f(GLES30.glGetUniformLocation(sphereShaderProgram, "tanHalfHFov"), (float) cameraProjection.frustrumX);
                checkForGlErrors("glUniform1f(tanHalfHFovHandle, (float)cameraProjection.frustrumX)");
                GLES30.glUniform1f(GLES30.glGetUniformLocation(sphereShaderProgram, "tanHalfVFov"), (float) cameraProjection.frustrumZ);
                checkForGlErrors("glUniform1f(tanHalfVFovHandle, (float)cameraProjection.frustrumZ)");


                GLES30.glUniformMatrix3fv(GLES30.glGetUniformLocation(sphereShaderProgram, "cameraRotation"), 1, false, cameraRotationMatrix);
                checkForGlErrors("glUniformMatrix3fv(rotationMatrixHandle, 1, false, cameraRotationMatrix)");

                vertexWorldPositionHandle = GLES30.glGetAttribLocation(sphereShaderProgram, "vertexWorldPosition");
                checkForGlErrors("glGetAttribLocation(shaderProgram, \"vertexWorldPosition\")");
                geodesicTriangleVertices.position(0);
                GLES30.glVertexAttribPointer(vertexWorldPositionHandle, 3, GLES30.GL_FLOAT, false, 6 * 4, geodesicTriangleVertices);
                checkForGlErrors("glVertexAttribPointer(vertexWorldPositionHandle, 3, GLES30.GL_FLOAT, false, 6*4, geodesicTriangleVertices)");
                GLES30.glEnableVertexAttribArray(vertexWorldPositionHandle);
                checkForGlErrors("glEnableVertexAttribArray(vertexWorldPositionHandle)");
                vertexSurfaceNormalHandle = GLES30.glGetAttribLocation(sphereShaderProgram, "vertexNormal");
                checkForGlErrors("glGetAttribLocation(shaderProgram, \"vertexNormal\")");
                geodesicTriangleVertices.position(3);
                GLES30.glVertexAttribPointer(vertexSurfaceNormalHandle, 3, GLES30.GL_FLOAT, false, 6 * 4, geodesicTriangleVertices);
                checkForGlErrors("glVertexAttribPointer(vertexNormalHandle, 3, GLES30.GL_FLOAT, false, 6*4, geodesicTriangleVertices)");
                GLES30.glEnableVertexAttribArray(vertexSurfaceNormalHandle);
                checkForGlErrors("glEnableVertexAttribArray(vertexNormalHandle)");
                // Triangle i is subtriangle i % 4 of icosahedron face i / 4 in the constructor's
                // layout, and each one is drawn with its own call so it can be skipped.
                for (int i = 0; i < 80; i++) {
                    // While a calibration is running, draw only the sections that some compass still needs
                    boolean drawTriangle = true;
                    // Filtering applies only if a calibration was reported within the last 5
                    // seconds; outside that window every triangle is drawn, and inside it with no
                    // compass bit set none are.
                    if (currentTime - drone.lastTimeCompassesBeingCalibrated < 5000) {
                        drawTriangle = false;
                        for (int j = 0; j < 8; j++) {
                            // Each compass j owns 10 bitmask entries, 80 bits, one per triangle:
                            // triangle 19 of compass 1 is entry 1 * 10 + 2 = 12, bit 3; a clear
                            // bit means that section is still missing, so the triangle stays
                            // visible.
                            if (((drone.compassesBeingCalibratedBitVector & (1 << j)) != 0) &&
                                (drone.compassCalibrationSphereCompletionBitmask[j * 10 + (i / 8)] & (1 << (i % 8))) == 0) {
                                drawTriangle = true;
                                break;
                            }
                        }
                    }
                    if (drawTriangle) {
                        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, i * 3, 3);
                        checkForGlErrors("glDrawArrays");
                    }
                }
            }
        }

        /**
         * Builds all geometry once into direct native-order float buffers, which the GL calls read
         * without copying, then configures the EGL context and attaches the renderer.
         */
        public GlCalibrationProgressView(Context context) {
            super(context);
            // 20 icosahedron faces, each split into 4 triangles of 3 vertices with position and normal
            ByteBuffer bb = ByteBuffer.allocateDirect(20 * 4 * 3 * 6 * Float.BYTES);
            // use the device hardware's native byte order
            bb.order(ByteOrder.nativeOrder());
            // create a floating point buffer from the ByteBuffer
            geodesicTriangleVertices = bb.asFloatBuffer();

            // The golden ratio; the 12 points (0, ±1, ±t) and their cyclic permutations are the
            // corners of a regular icosahedron.
            final float t = 1.618034f;
            float[] icosahedronVertices = {
                    0, 1, t,  0, 1, -t,  0, -1, -t,  0, -1, t,
                    t, 0, 1,  t, 0, -1,  -t, 0, -1,  -t, 0, 1,
                    1, t, 0,  1, -t, 0,  -1, -t, 0,  -1, t, 0};
            // 20 triangular faces as index triples into the 12 vertices above.
            short[] icosahedronIndexedFaces = {
                    0, 3, 4,  3, 0, 7,  4, 5, 8,  5, 4, 9,  9, 10, 2,
                    10, 9, 3,  7, 6, 10,  6, 7, 11,  1, 5, 2,  1, 2, 6,
                    8, 11, 0,  11, 8, 1,  4, 3, 9,  3, 7, 10,  9, 2, 5,
                    10, 6, 2,  0, 4, 8,  0, 11, 7,  8, 5, 1,  11, 1, 6};

            for (int face = 0; face < icosahedronIndexedFaces.length / 3; face++) {
                short pointA = icosahedronIndexedFaces[face * 3];
                short pointB = icosahedronIndexedFaces[face * 3 + 1];
                short pointC = icosahedronIndexedFaces[face * 3 + 2];
                // Corner coordinates of this face, read from the flat array at three floats per
                // vertex.
                float Ax = icosahedronVertices[pointA * 3 + 0], Ay = icosahedronVertices[pointA * 3 + 1], Az = icosahedronVertices[pointA * 3 + 2];
                float Bx = icosahedronVertices[pointB * 3 + 0], By = icosahedronVertices[pointB * 3 + 1], Bz = icosahedronVertices[pointB * 3 + 2];
                float Cx = icosahedronVertices[pointC * 3 + 0], Cy = icosahedronVertices[pointC * 3 + 1], Cz = icosahedronVertices[pointC * 3 + 2];

                // Edge midpoints
                float ABx = (Ax + Bx) / 2.0f, ABy = (Ay + By) / 2.0f, ABz = (Az + Bz) / 2.0f;
                float BCx = (Bx + Cx) / 2.0f, BCy = (By + Cy) / 2.0f, BCz = (Bz + Cz) / 2.0f;
                float CAx = (Cx + Ax) / 2.0f, CAy = (Cy + Ay) / 2.0f, CAz = (Cz + Az) / 2.0f;

                // Split the face into 4 triangles: one at each corner and one in the middle
                float[] subdividedVertices = {
                        Ax, Ay, Az,  ABx, ABy, ABz,  CAx, CAy, CAz,
                        ABx, ABy, ABz,  Bx, By, Bz,  BCx, BCy, BCz,
                        CAx, CAy, CAz,  BCx, BCy, BCz,  Cx, Cy, Cz,
                        CAx, CAy, CAz,  ABx, ABy, ABz,  BCx, BCy, BCz};

                // Each face takes 72 floats (4 triangles x 3 vertices x 6 floats), so face 2 fills
                // floats 144 to 215; the order corner A, corner B, corner C, middle is the i % 4
                // numbering used when drawing.
                int faceStartIndex = face * 72;
                int faceEndIndex = (face + 1) * 72;
                // Writes positions only, skipping the three normal slots of each 6-float vertex;
                // normals are filled after the triangles are shrunk.
                for (int vertex = 0; vertex < 12; vertex++) {
                    int triVertexIndex = faceStartIndex + vertex * 6;
                    geodesicTriangleVertices.put(triVertexIndex, subdividedVertices[vertex * 3]);
                    geodesicTriangleVertices.put(triVertexIndex + 1, subdividedVertices[vertex * 3 + 1]);
                    geodesicTriangleVertices.put(triVertexIndex + 2, subdividedVertices[vertex * 3 + 2]);
                }

                // Project all of the vertices onto the unit sphere
                for (int i = faceStartIndex; i < faceEndIndex; i += 6) {
                    // Dividing by the length puts every point, midpoints included, on the unit
                    // sphere: corner (0, 1, t) has length √(1 + t²) ≈ 1.902, so it becomes about
                    // (0, 0.526, 0.851).
                    double defaultX = geodesicTriangleVertices.get(i), defaultY = geodesicTriangleVertices.get(i + 1), defaultZ = geodesicTriangleVertices.get(i + 2);
                    double normDefault = Math.sqrt(defaultX * defaultX + defaultY * defaultY + defaultZ * defaultZ);
                    geodesicTriangleVertices.put(i, (float) (defaultX / normDefault));
                    geodesicTriangleVertices.put(i + 1, (float) (defaultY / normDefault));
                    geodesicTriangleVertices.put(i + 2, (float) (defaultZ / normDefault));
                }
                // Make all triangles slightly smaller by pulling their vertices toward their incenters
                for (int i = faceStartIndex; i < faceEndIndex; i += 6 * 3) {
                    // Steps 18 floats at a time, one triangle of three interleaved vertices.
                    double x1 = geodesicTriangleVertices.get(i), y1 = geodesicTriangleVertices.get(i + 1), z1 = geodesicTriangleVertices.get(i + 2);
                    double x2 = geodesicTriangleVertices.get(i + 6), y2 = geodesicTriangleVertices.get(i + 6 + 1), z2 = geodesicTriangleVertices.get(i + 6 + 2);
                    double x3 = geodesicTriangleVertices.get(i + 2 * 6), y3 = geodesicTriangleVertices.get(i + 2 * 6 + 1), z3 = geodesicTriangleVertices.get(i + 2 * 6 + 2);
                    // a, b and c are the sides opposite vertices 3, 1 and 2, which sets the
                    // incenter weights below.
                    double a = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
                    double b = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3) + (z2 - z3) * (z2 - z3));
                    double c = Math.sqrt((x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1) + (z3 - z1) * (z3 - z1));
                    double perimeter = a + b + c;
                    // The incenter weights each vertex by the length of its opposite side, so all
                    // three shrink toward a point equally far from each edge and leave gaps of
                    // equal width around every triangle.
                    double xCenter = (b * x1 + c * x2 + a * x3) / perimeter;
                    double yCenter = (b * y1 + c * y2 + a * y3) / perimeter;
                    double zCenter = (b * z1 + c * z2 + a * z3) / perimeter;
                    // Keep 95% of the distance from the incenter
                    geodesicTriangleVertices.put(i, (float) (xCenter + (x1 - xCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 1, (float) (yCenter + (y1 - yCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 2, (float) (zCenter + (z1 - zCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 6, (float) (xCenter + (x2 - xCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 6 + 1, (float) (yCenter + (y2 - yCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 6 + 2, (float) (zCenter + (z2 - zCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 2 * 6, (float) (xCenter + (x3 - xCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 2 * 6 + 1, (float) (yCenter + (y3 - yCenter) * 0.95));
                    geodesicTriangleVertices.put(i + 2 * 6 + 2, (float) (zCenter + (z3 - zCenter) * 0.95));

                    // Cross product
                    double v_x = x2 - x1;
                    double v_y = y2 - y1;
                    double v_z = z2 - z1;
                    double u_x = x3 - x1;
                    double u_y = y3 - y1;
                    double u_z = z3 - z1;
                    // (P2 - P1) x (P3 - P1), taken from positions read before shrinking; the
                    // uniform scale toward the incenter leaves the direction unchanged, and the
                    // winding order of the triangle decides which way the normal points.
                    double crossX = v_y * u_z - v_z * u_y;
                    double crossY = v_z * u_x - u_z * v_x;
                    double crossZ = v_x * u_y - v_y * u_x;
                    double crossNorm = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
                    float nX = (float) (crossX / crossNorm), nY = (float) (crossY / crossNorm), nZ = (float) (crossZ / crossNorm);

                    // All three vertices get the same face normal, so each triangle is shaded
                    // flat.
                    geodesicTriangleVertices.put(i + 3, nX);
                    geodesicTriangleVertices.put(i + 4, nY);
                    geodesicTriangleVertices.put(i + 5, nZ);
                    geodesicTriangleVertices.put(i + 6 + 3, nX);
                    geodesicTriangleVertices.put(i + 6 + 4, nY);
                    geodesicTriangleVertices.put(i + 6 + 5, nZ);
                    geodesicTriangleVertices.put(i + 12 + 3, nX);
                    geodesicTriangleVertices.put(i + 12 + 4, nY);
                    geodesicTriangleVertices.put(i + 12 + 5, nZ);
                }
            }

            droneTriangleVertices = null;
            // 12 triangles x 3 vertices x 6 floats x 4 bytes, with no shared vertices, so each
            // triangle can carry its own normal.
            bb = ByteBuffer.allocateDirect(/*triangles*/12 * /*vertices*/3 * /*(vertex&normal)*/6 * 4 /*bytes/float*/);
            bb.order(ByteOrder.nativeOrder());
            droneTriangleVertices = bb.asFloatBuffer();
            // Nine points; the last three before the final one blend 20% of each of the first
            // three points with 80% of (0, -0.3, 0.2), so the sixth point is (0, 0.18 - 0.24,
            // 0.16) = (0, -0.06, 0.16).
            float[] droneVertices = {
                    0.0f, 0.9f, 0.0f,
                    0.7f, -0.6f, 0.0f,
                    -0.7f, -0.6f, 0.0f,
                    0.0f, -0.3f, 0.2f,
                    0.0f, -0.3f, -0.2f,
                    0.0f * 0.2f + 0.0f * 0.8f, 0.9f * 0.2f + -0.3f * 0.8f, 0.0f * 0.2f + 0.2f * 0.8f,
                    0.7f * 0.2f + 0.0f * 0.8f, -0.6f * 0.2f + -0.3f * 0.8f, 0.0f * 0.2f + 0.2f * 0.8f,
                    -0.7f * 0.2f + 0.0f * 0.8f, -0.6f * 0.2f + -0.3f * 0.8f, 0.0f * 0.2f + 0.2f * 0.8f,
                    0.0f, -0.6f, 0.5f
            };
            // 12 triangles as index triples into droneVertices; all points lie within 0.93 of the
            // origin, inside the unit progress sphere.
            byte droneTriangleIndices[] = {
                    0, 1, 4,  0, 4, 2,  6, 4, 1,  4, 7, 2,  5, 7, 8,  5, 8, 6,
                    8, 4, 6,  4, 8, 7,  0, 5, 6,  0, 6, 1,  0, 2, 7,  0, 7, 5
            };
            // Each triangle gets its own vertices with the face normal
            for (int triangle = 0; triangle < droneTriangleIndices.length / 3; triangle++) {
                int indexA = droneTriangleIndices[triangle * 3];
                int indexB = droneTriangleIndices[triangle * 3 + 1];
                int indexC = droneTriangleIndices[triangle * 3 + 2];
                double v1x = droneVertices[indexA * 3], v1y = droneVertices[indexA * 3 + 1], v1z = droneVertices[indexA * 3 + 2];
                double v2x = droneVertices[indexB * 3], v2y = droneVertices[indexB * 3 + 1], v2z = droneVertices[indexB * 3 + 2];
                double v3x = droneVertices[indexC * 3], v3y = droneVertices[indexC * 3 + 1], v3z = droneVertices[indexC * 3 + 2];
                double crossX, crossY, crossZ;
                double u_x = v2x - v1x;
                double u_y = v2y - v1y;
                double u_z = v2z - v1z;
                double v_x = v3x - v1x;
                double v_y = v3y - v1y;
                double v_z = v3z - v1z;
                // Face normal (B - A) x (C - A) normalized; the winding in droneTriangleIndices
                // decides which side it faces.
                crossX = u_y * v_z - u_z * v_y;
                crossY = u_z * v_x - v_z * u_x;
                crossZ = u_x * v_y - u_y * v_x;
                double crossNorm = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
                float nX = (float) (crossX / crossNorm), nY = (float) (crossY / crossNorm), nZ = (float) (crossZ / crossNorm);
                // Each triangle fills 18 floats, position then normal for each of its three
                // vertices, matching the 24-byte stride used when drawing.
                int droneTriangleValuesIndex = triangle * 18;
                droneTriangleVertices.put(droneTriangleValuesIndex, (float) v1x);
                droneTriangleVertices.put(droneTriangleValuesIndex + 1, (float) v1y);
                droneTriangleVertices.put(droneTriangleValuesIndex + 2, (float) v1z);
                droneTriangleVertices.put(droneTriangleValuesIndex + 3, nX);
                droneTriangleVertices.put(droneTriangleValuesIndex + 4, nY);
                droneTriangleVertices.put(droneTriangleValuesIndex + 5, nZ);
                droneTriangleVertices.put(droneTriangleValuesIndex + 6, (float) v2x);
                droneTriangleVertices.put(droneTriangleValuesIndex + 7, (float) v2y);
                droneTriangleVertices.put(droneTriangleValuesIndex + 8, (float) v2z);
                droneTriangleVertices.put(droneTriangleValuesIndex + 9, nX);
                droneTriangleVertices.put(droneTriangleValuesIndex + 10, nY);
                droneTriangleVertices.put(droneTriangleValuesIndex + 11, nZ);
                droneTriangleVertices.put(droneTriangleValuesIndex + 12, (float) v3x);
                droneTriangleVertices.put(droneTriangleValuesIndex + 13, (float) v3y);
                droneTriangleVertices.put(droneTriangleValuesIndex + 14, (float) v3z);
                droneTriangleVertices.put(droneTriangleValuesIndex + 15, nX);
                droneTriangleVertices.put(droneTriangleValuesIndex + 16, nY);
                droneTriangleVertices.put(droneTriangleValuesIndex + 17, nZ);
            }

            // Room for the 9 floats of a 3x3 rotation, refilled each frame for glUniformMatrix3fv.
            bb = ByteBuffer.allocateDirect(/*3x3 matrix*/9* /*bytes/float*/4);
            bb.order(ByteOrder.nativeOrder());
            cameraRotationMatrix = bb.asFloatBuffer();
            bb = ByteBuffer.allocateDirect(/*3x3 matrix*/9* /*bytes/float*/4);
            bb.order(ByteOrder.nativeOrder());
            droneRotationMatrix = bb.asFloatBuffer();

            // Three floats sent as the cameraPosition uniform to both programs.
            bb = ByteBuffer.allocateDirect(/*3-vector*/3* /*bytes/float*/4);
            bb.order(ByteOrder.nativeOrder());
            cameraPositionBuffer = bb.asFloatBuffer();

            // Create an OpenGL ES 3.0 context
            setEGLContextClientVersion(3);
            // Support alpha channel
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // A translucent surface format together with the 8-bit alpha config lets pixels the
            // scene leaves transparent show what is behind the surface.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);
            // The context version and config chooser above must be set before setRenderer, which
            // GLSurfaceView only allows in that order; setRenderer also starts the render thread,
            // which redraws continuously by default and so drives the motion code in onDrawFrame.
            setZOrderMediaOverlay(true);
            // Set the Renderer for drawing on the GLSurfaceView
            setRenderer(new GlAnnotationsViewRenderer());
        }


        /**
         * Instance field initializers run right after super() and before the rest of the
         * constructor body, so this null is set before the buffer is built and does not overwrite
         * it.
         */
        private FloatBuffer geodesicTriangleVertices = null;
        private FloatBuffer droneTriangleVertices;
        private FloatBuffer cameraRotationMatrix;
        private FloatBuffer droneRotationMatrix;
        private FloatBuffer cameraPositionBuffer;

        /**
         * GL can hold several error flags at once, so glGetError is read until it returns 0 and
         * each error is logged with the call that preceded it.
         */
        private void checkForGlErrors(String glString) {
            int error = GLES30.glGetError();
            while (error != 0) {
                Log.d("Calibration", "GL ERROR after " + glString + ": " + error);
                error = GLES30.glGetError();
            }
        }

        /**
         * Every event goes to the shared pointer handler; returning true keeps the rest of each
         * gesture coming to this view.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            pointerHandler.handle(e);
            return true;
        }
    }

    /**
     * Tracks a single finger, the first to land while none is tracked, and turns its movement into
     * a desired velocity for the renderer; additional fingers are ignored.
     */
    private class CustomPointerHandler extends PointerHandler {
        /**
         * Id of the tracked pointer; lifting any other pointer leaves tracking unchanged.
         */
        int pointer0Index = -1;
        float previousTouchX = 0.0f;
        float previousTouchY = 0.0f;
        /**
         * 1 while a finger drags, 0 otherwise; the renderer reads it to choose between chasing and
         * coasting.
         */
        int numTrackedFingers = 0;
        /**
         * Start of the current velocity estimation window, moved only when a window of more than
         * 50 ms closes.
         */
        private long lastDesiredVUpdate = 0;
        /**
         * Time of the last move event, which the renderer uses to zero the target velocity after
         * 50 ms of stillness.
         */
        private long lastMoveTime = 0;

        @Override
        public void pointerDown(PointerHandler.PointerInfo pointer) {
            if (numTrackedFingers == 0) {
                pointer0Index = pointer.id;
                previousTouchX = pointer.x;
                previousTouchY = pointer.y;
                numTrackedFingers = 1;
                // Starting the target at the current velocity means a finger landing on a moving
                // view does not jerk it; if the finger stays still, the renderer zeroes the target
                // after 50 ms and the acceleration limit brings the view to rest.
                desiredCenterVX = centerVX;
                desiredCenterVY = centerVY;
                lastDesiredVUpdate = System.currentTimeMillis();
                lastMoveTime = lastDesiredVUpdate;
            }
        }

        @Override
        public void somePointersMoved(final PointerHandler.PointerInfos pointers) {
            if (numTrackedFingers == 1) {
                // Looks up the tracked finger by the id saved in pointerDown.
                final PointerHandler.PointerInfo pointer0 = pointers.get(pointer0Index);
                long newTime = System.currentTimeMillis();
                lastMoveTime = newTime;
                // Seconds since the window began; short moves just accumulate until the window
                // exceeds 50 ms, which smooths out noisy per-event steps.
                double dTseconds = (newTime - lastDesiredVUpdate) / 1000.0f;
                // Estimate the desired speed over at least 50 ms
                if (dTseconds > 0.05) {
                    // Velocity over the whole window: 30 px moved in 60 ms gives a target of 500
                    // px/s.
                    desiredCenterVX = (pointer0.x - previousTouchX) / (float)dTseconds;
                    desiredCenterVY = (pointer0.y - previousTouchY) / (float)dTseconds;
                    previousTouchX = pointer0.x;
                    previousTouchY = pointer0.y;
                    lastDesiredVUpdate = newTime;
                }
            }
        }

        @Override
        public void pointerUp(PointerHandler.PointerInfo pointer) {
            // Releasing the tracked finger drops the count to 0 and leaves centerVX and centerVY
            // as they are, so the renderer coasts from that speed.
            if (pointer.id == pointer0Index) {
                numTrackedFingers--;
            }
        }
    }
}
