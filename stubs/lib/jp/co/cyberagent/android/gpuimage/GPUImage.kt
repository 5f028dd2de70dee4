/*
 * Stand-in for GPUImage (a renderer that needs OpenGL ES, which no machine here has): only the
 * members ActivityCamera calls. The camera preview goes to the surface view as is, and
 * saveToPictures draws the photo with the alpha-blend filter's overlay at its mix in software, saves
 * it under Pictures/FOLDER/NAME and calls back on the main thread with its URI.
 */
package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

open class GPUImageFilter

class GPUImageAlphaBlendFilter : GPUImageFilter() {
    var mix = 1.0f
    var bitmap: Bitmap? = null
}

class GPUImage(private val context: Context) {
    enum class ScaleType { CENTER_INSIDE, CENTER_CROP }

    interface OnPictureSavedListener {
        fun onPictureSaved(uri: Uri)
    }

    private var surfaceView: GLSurfaceView? = null
    var filter: GPUImageFilter? = null
    var scaleType = ScaleType.CENTER_CROP

    /** The view gets a renderer, as GPUImage gives it; with no OpenGL ES here it draws nothing. */
    fun setGLSurfaceView(view: GLSurfaceView) {
        surfaceView = view
        view.setEGLContextClientVersion(2)
        view.setRenderer(object : GLSurfaceView.Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}
            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}
            override fun onDrawFrame(gl: GL10?) {}
        })
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    fun setUpCamera(camera: Camera, degrees: Int, flipHorizontal: Boolean, flipVertical: Boolean) {
        camera.setDisplayOrientation(degrees)
        camera.setPreviewDisplay(surfaceView?.holder)
        camera.startPreview()
    }

    fun saveToPictures(bitmap: Bitmap, folderName: String, fileName: String, listener: OnPictureSavedListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val picture = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            (filter as? GPUImageAlphaBlendFilter)?.let { blend ->
                blend.bitmap?.let {
                    val paint = Paint().apply { alpha = (blend.mix * 255).toInt() }
                    Canvas(picture).drawBitmap(it, null, Rect(0, 0, picture.width, picture.height), paint)
                }
            }
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "$folderName/$fileName")
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            main.post { listener.onPictureSaved(Uri.fromFile(file)) }
        }.start()
    }
}
